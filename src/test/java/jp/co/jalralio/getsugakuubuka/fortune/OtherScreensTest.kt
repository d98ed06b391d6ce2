/*
 * Robolectric tests of screens reached from the links on Top. Each test starts Top, taps a link by
 * its text and opens the started screen with opened. They check the contract flow through
 * InductionActivity and its billingManager, the cancellation help Intent, the teller texts, the
 * recommended-apps WebView and the inquiry mail Intent. Each test instance starts its own content
 * server, and stop stops it.
 */
package jp.co.jalralio.getsugakuubuka.fortune

import android.content.Intent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import jp.co.jalralio.getsugakuubuka.fortune.activity.FortuneAppNaviActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.FortuneTellerActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.InductionActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.QuestionsActivity
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The monthly contract, the questions, the fortune teller, recommended apps and inquiry. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    private val server = startContentServer()

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun monthlyContractEndsUnpaidAndItsSuccessStoresTheDate() {
        val top = startTop()
        tap(top, "月額会員登録")
        val induction = opened(top, InductionActivity::class.java)
        induction.findViewById<View>(R.id.contractButton3).performClick()
        waitForProgress(induction)
        // The contract button does not complete a purchase here, so no date is stored.
        assertEquals("", induction.spm.contractDate)

        // Calling billingSuccessProcess directly runs the success path. It stores today's Tokyo
        // date at noon, for example "2024-05-01 12:00:00.000+09:00" for the first of May, and
        // finishes the screen.
        induction.billingManager.billingSuccessProcess()
        assertEquals(LocalDate.now(ZoneId.of("Asia/Tokyo")).toString() + " 12:00:00.000+09:00", induction.spm.contractDate)
        assertTrue(CommonMethods.isMonthlyContracted(induction.spm))
        assertTrue(induction.isFinishing)
    }

    @Test
    fun questionsLinkToTheCancellationHelp() {
        val top = startTop()
        tap(top, "よくある質問")
        val questions = opened(top, QuestionsActivity::class.java)
        questions.findViewById<TextView>(R.id.unsubscribeButton).performClick()
        // The unsubscribe link starts an ACTION_VIEW Intent to the Google Play help page on
        // cancelling.
        val help = shadowOf(questions).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertTrue(help.dataString!!.startsWith("https://support.google.com/googleplay/answer/7018481"))
    }

    @Test
    fun fortuneTellerShowsThisAppsTeller() {
        val top = startTop()
        tap(top, "占い師紹介")
        val teller = opened(top, FortuneTellerActivity::class.java)
        assertEquals(Prefix.fortuneTellerText1, teller.findViewById<TextView>(R.id.fortuneTellerText1).text.toString())
        assertEquals(Prefix.fortuneTellerText2, teller.findViewById<TextView>(R.id.fortuneTellerText2).text.toString())
    }

    @Test
    fun appNaviShowsRecommendedAppsAndWritesTheInquiry() {
        val top = startTop()
        tap(top, "おすすめアプリ")
        val appNavi = opened(top, FortuneAppNaviActivity::class.java)
        assertEquals(Prefix.fortuneAppNaviUrl, shadowOf(appNavi.findViewById<WebView>(R.id.appNaviContent)).lastLoadedUrl)
        // The WebView must not load http content inside an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, appNavi.findViewById<WebView>(R.id.appNaviContent).settings.mixedContentMode)
        appNavi.findViewById<Button>(R.id.inquiryButton).performClick()
        val mail = shadowOf(appNavi).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + Prefix.inquiryAddress, mail.dataString)
        assertEquals(Prefix.mailTitle, mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body starts with the app's greeting and carries the device-information section, and
        // no literal "<description>" text may remain in it.
        assertTrue(body.startsWith("平素は水晶霊視占いを") && body.contains("◆端末情報： 【"))
        assertFalse(body.contains("<description>"))
    }
}
