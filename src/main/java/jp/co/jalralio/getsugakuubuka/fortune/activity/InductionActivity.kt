/*
 * Runs the subscription screen: all six contract images start the same monthly purchase, and a
 * completed purchase stores the contract date and closes the screen. A new BillingManager is built
 * on every resume, so taps use the one from the latest resume. The progress bar also serves as a
 * busy flag: it is shown when a purchase starts and hidden on success or failure.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.model.BillingManager

class InductionActivity : CustomActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_induction)

        // プログレスバー
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // init
        this.initialize(progressBar)

        // タッチアクション
        val touchContractButton = {
            if (progressBar.visibility == View.INVISIBLE) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                this.billingManager.startPurchase(this, "jp.co.jalralio.getsugakuubuka.fortune.monthly".toLowerCase(), true)
            }
        }
        findViewById<Button>(R.id.topBarBackButton).setOnClickListener {
            this.billingManager.endConnection()
            this.finish() }
        findViewById<ImageView>(R.id.contractButton1).setOnClickListener { touchContractButton() }
        findViewById<ImageView>(R.id.contractButton2).setOnClickListener { touchContractButton() }
        findViewById<ImageView>(R.id.contractButton3).setOnClickListener { touchContractButton() }
        findViewById<ImageView>(R.id.contractButton4).setOnClickListener { touchContractButton() }
        findViewById<ImageView>(R.id.contractButton5).setOnClickListener { touchContractButton() }
        findViewById<ImageView>(R.id.contractButton6).setOnClickListener { touchContractButton() }
    }

    override fun onResume() {
        super.onResume()

        this.billingManager = BillingManager()
        // The first callback handles a completed purchase. The second hides the bar so taps work
        // again, then ends the connection.
        this.billingManager.initialize(this, {
            // OK

            this.billingSuccessAction()

        }, {
            // NG

            // プログレスバー非表示
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

            // 課金終了
            this.billingManager.endConnection()
        })
    }

    fun billingSuccessAction() {

        // Uses Tokyo time, so the stored day follows that zone and not the device's zone.
        val todayCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
        todayCalendar.time = Date()

        // プログレスバー非表示
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        // 契約日を保存
        this.spm.contractDate = String.format("%04d", todayCalendar.get(Calendar.YEAR)) + "-" +
                String.format("%02d", todayCalendar.get(Calendar.MONTH) + 1) + "-" +
                String.format("%02d", todayCalendar.get(Calendar.DATE)) + " 12:00:00.000+09:00"

        // 閉じる
        this.finish()
    }
}
