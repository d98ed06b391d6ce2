/*
 * Shows a help screen with an underlined link that opens an external page about cancelling a
 * subscription, plus a back button that closes the screen.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import jp.co.jalralio.getsugakuubuka.fortune.R

class QuestionsActivity : CustomActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_questions)

        // プログレスバー
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // init
        this.initialize(progressBar)

        // 解約タッチ
        findViewById<TextView>(R.id.unsubscribeButton).setOnClickListener {
            val uri = Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=ja")
            // ACTION_VIEW with a web URI lets the system pick a browser to show the page.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        val unsubscribeButton = findViewById<TextView>(R.id.unsubscribeButton)
        // Underlines the text so the TextView reads as a link.
        unsubscribeButton.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // 戻る
        findViewById<Button>(R.id.backButton).setOnClickListener {
            // Finishing returns to whichever activity opened this one.
            this.finish()
        }
    }
}
