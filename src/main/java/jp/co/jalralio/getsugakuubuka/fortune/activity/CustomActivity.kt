/*
 * Shared base for the app's screens. It lazily opens the stored-data and settings managers and
 * provides navigation, the connection-error dialog, release-date checks and the pre-result flow
 * that subclasses call. The main path is sendPreResult. It uses the layout's progressBar as a busy
 * flag, fetches and stores the pre-result through CommonMethods, records the selection, and opens
 * the next screen through presentNextActivity. A screen must have set a layout containing
 * R.id.progressBar before it calls sendPreResult.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import io.realm.RealmResults
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.Prefix.Companion.then
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog
import jp.co.jalralio.getsugakuubuka.fortune.model.BillingManager
import jp.co.jalralio.getsugakuubuka.fortune.model.IdManager
import jp.co.jalralio.getsugakuubuka.fortune.model.RealmManager
import jp.co.jalralio.getsugakuubuka.fortune.model.SharedPreferencesManager
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams

/**
 * Base of every screen: the stored data, the settings, view ids, billing and the moves between
 * screens.
 */
open class CustomActivity : Activity() {
    /**
     * Created on first access, after the Activity exists as a Context, rather than when the object
     * is constructed.
     */
    val realmManager by lazy { RealmManager(this) }
    val spm by lazy { SharedPreferencesManager(this) }
    val idManager = IdManager()
    var billingManager = BillingManager()
    val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT
    val matchParent = ViewGroup.LayoutParams.MATCH_PARENT

    // 画面の初期設定（プログレスバーを隠す）
    fun initialize(progressBar: ProgressBar) {
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * Opens intent's screen. isClearTop closes the screens above an open one of the same kind.
     */
    fun presentNextActivity(activity: Activity, intent: Intent, isClearTop: Boolean, direction: String) {
        if (isClearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        activity.startActivity(intent)
        // Only "right" changes the animation; any other value keeps the system's default
        // transition. The override is placed after startActivity so that it applies to this
        // launch.
        if (direction == "right") {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
    }

    fun connectionError(activity: Activity, action: () -> Unit) {
        showAlertDialog(activity, Prefix.connectionErrorMainMessage, Prefix.connectionErrorSubMessage, "OK", action)
    }

    /**
     * Delegates to Prefix's then extension. sendPreResult follows the result with ?:, so a null
     * result falls back to the other screen class.
     */
    fun <T> then(condition: Boolean, value: T): T? {
        return condition.then(value)
    }

    // 今日から公開日までの日数
    fun getSubMenuOpenedAtDifferenceDays(openedAt: String): Int {
        // The first 10 characters of openedAt are parsed as an ISO yyyy-MM-dd date, and the days
        // are counted from today in Tokyo. A release three days ahead gives 3, today gives 0, and
        // a past date gives a negative number. An openedAt shorter than 10 characters throws.
        return ChronoUnit.DAYS.between(LocalDate.now(ZoneId.of("Asia/Tokyo")), LocalDate.parse(openedAt.substring(0, 10))).toInt()
    }

    // 公開日時を過ぎているか
    fun checkMenuReleased(contentsInfoParams: ContentsInfoParams): Boolean {
        // Now is formatted in the zero-padded yyyy-MM-dd HH:mm:ss shape so that the plain string
        // comparison below orders the two values by time. This holds only while openedAt uses
        // exactly that shape.
        val now = LocalDateTime.now(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // When Prefix.skipReleasedCheck is set, every menu counts as released.
        return Prefix.skipReleasedCheck || contentsInfoParams.openedAt <= now
    }

    /**
     * Fetches the menu's pre-result, records the selection with this screen's name and opens the
     * pre-result (AdditionalUpdateActivity for a "hot" menu), or registration when no profile
     * exists.
     */
    fun sendPreResult(itemcd: String, profileDatas: RealmResults<*>) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // A visible progressBar means a request is already running, so repeated taps are ignored
        // until one of the callbacks hides it again.
        if (progressBar.visibility == View.VISIBLE) {
            return
        }
        progressBar.visibility = View.VISIBLE
        CommonMethods.savePreResult(realmManager, spm, "UBK", itemcd, {
            progressBar.visibility = View.INVISIBLE
            // Stores this screen's localClassName as beforeViewName, which RegisterActivity
            // matches to choose where to return, with -1 as the appraisal history index.
            realmManager.saveSelectedData("UBK", itemcd, localClassName, -1)
            // A contents entry whose flags string contains "hot" opens AdditionalUpdateActivity
            // instead of PreResultActivity.
            val preResultActivity = if (realmManager.getContentsInfo("UBK", itemcd).flags.contains("hot"))
                AdditionalUpdateActivity::class.java else PreResultActivity::class.java
            // With no stored profile, registration opens instead of the pre-result, and it later
            // returns according to the selection saved just above.
            presentNextActivity(this, Intent(this, then(profileDatas.size <= 0, RegisterActivity::class.java) ?: preResultActivity), false, "right")
        }, {
            // The dialog's OK hides the progressBar, which lifts the busy guard so the user can
            // tap again.
            connectionError(this) { progressBar.visibility = View.INVISIBLE }
        })
    }
}
