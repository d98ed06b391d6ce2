/*
 * Shows the fortune teller's profile and message, both taken from Prefix and drawn in the
 * whiteColor resource, with a back button that finishes the activity.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.getColor

class FortuneTellerActivity : CustomActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fortune_teller)

        // プログレスバー処理
        initialize(findViewById(R.id.progressBar))

        // 占い師のプロフィール
        findViewById<TextView>(R.id.fortuneTellerText1).apply {
            text = Prefix.fortuneTellerText1
            // Inside apply, this refers to the TextView, so the activity is passed explicitly as
            // the context for the getColor helper.
            setTextColor(getColor(this@FortuneTellerActivity, R.color.whiteColor))
         }

        // 占い師からのメッセージ
        findViewById<TextView>(R.id.fortuneTellerText2).apply {
            text = Prefix.fortuneTellerText2
            setTextColor(getColor(this@FortuneTellerActivity, R.color.whiteColor))
        }

        findViewById<Button>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
}
