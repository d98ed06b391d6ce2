/*
 * Shows the page at Prefix.fortuneAppNaviUrl in a WebView with JavaScript enabled, after setting
 * up the progress bar and starting an alpha animation on it from 1.0f to 0.0f. The WebView
 * settings are applied before loadUrl, so they are in place for the first load. A back button
 * closes the screen. An inquiry button builds a mailto intent whose body carries the device name
 * and Android version.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.setAlphaAnimation

class FortuneAppNaviActivity : CustomActivity() {
    /**
     * Suppresses the lint warning raised by enabling JavaScript on the WebView below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fortune_app_navi)

        // プログレスバー処理
        initialize(findViewById(R.id.progressBar))
        setAlphaAnimation(findViewById(R.id.progressBar), 1.0f, 0.0f, 5000, 1000)

        // Apiレベル判定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<WebView>(R.id.appNaviContent).apply {
                // Keeps the https page from loading http resources. mixedContentMode exists only
                // from API 21, which is why the version check is needed.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        // WebViewの設定
        findViewById<WebView>(R.id.appNaviContent).apply {
            settings.javaScriptEnabled = true
        }
        findViewById<WebView>(R.id.appNaviContent).loadUrl(Prefix.fortuneAppNaviUrl)

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.inquiryButton).setOnClickListener {
            // Iintentにインプリシットメールを指定
            val intent = Intent().apply {
                // ACTION_SENDTO with a mailto: URI limits the handlers to apps that accept mailto
                // links.
                action = Intent.ACTION_SENDTO
                type = "text/plain"
                val mailTo: String = Prefix.inquiryAddress
                data = Uri.parse("mailto:"+mailTo)
                var description = " 【" + Build.DEVICE + "】　Android " + Build.VERSION.RELEASE
                putExtra(Intent.EXTRA_SUBJECT, Prefix.mailTitle)
                // replace substitutes every "<description>" in mailBody, and a body without that
                // marker is sent unchanged.
                putExtra(Intent.EXTRA_TEXT, Prefix.mailBody.replace("<description>",description))
            }

            // Intentを起動
            startActivity(intent)
        }
    }
}
