/*
 * Robolectric tests that start TopActivity against the local content server and drive its menu
 * lists, crystal and tarot readings and review request through taps, dialogs and the main looper.
 * They then check the views, the state held by top.realmManager and top.spm, and the activities
 * Top starts. JUnit builds a new instance for each test, so the field starts a fresh server on a
 * free port per test, startContentServer points the fortune.server property at it, and stop()
 * shuts it down. Replies arrive on other threads, so actions alternate with waitUntil or idleFor
 * before each assertion.
 */
package jp.co.jalralio.getsugakuubuka.fortune

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import jp.co.jalralio.getsugakuubuka.fortune.activity.MenuListActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.PreResultActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.RegisterActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.ResultActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.TopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs that start on Top: the start, the menu lists, the crystal and tarot readings, the review request. */
@RunWith(RobolectricTestRunner::class)
class TopTest {
    private val server = startContentServer()

    @After
    fun stop() {
        server.stop(0)
    }

    /**
     * Each row's first child is taken as its title; a row laid out otherwise fails the cast with
     * ClassCastException rather than being skipped.
     */
    private fun menuTitles(menus: LinearLayout) = (0 until menus.childCount).map {
        ((menus.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString()
    }

    private fun progressBar(activity: TopActivity) = activity.findViewById<View>(R.id.progressBar)

    @Test
    fun startLoadsTheCatalogueAndShowsTopsMenus() {
        val top = startTop()
        // By the time start returns, the downloaded catalogue must already be stored under the
        // code UBK; the test data is expected to give 16 rows.
        assertEquals(16, top.realmManager.getContentsInfoQuery("UBK").findAll().size)
        assertTrue(Prefix.displaySize.x > 0)
        assertEquals(View.INVISIBLE, progressBar(top).visibility)
        assertEquals(listOf("今日の運勢", "あなたの人生の転機", "2人の相性診断"), menuTitles(top.findViewById(R.id.topMenuLinearLayout)))
    }

    @Test
    fun startWithoutTheServerShowsTheConnectionError() {
        // Opening and closing a socket on port 0 yields a port that was free, so, unless something
        // else takes it meanwhile, the app's requests are refused and the connection-error path
        // runs; this test's own server keeps running but is no longer addressed.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("fortune.server", "http://127.0.0.1:$port")
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        // The failure comes back on another thread, so the main looper is run until the dialog
        // exists.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(Prefix.connectionErrorMainMessage, shadowOf(latestDialog()).title)
        pressDialog()
        assertEquals(View.INVISIBLE, progressBar(top).visibility)
    }

    @Test
    fun eachCategoryOpensItsMenuList() {
        // An ordered map, so categories are tapped in this order; each value holds the key
        // expected in spm.shownMenuListCategory, then the titles the list must show. For example
        // 人気メニュー expects key special and, after drop(1), the single title あの人の本音と2人の未来.
        val expected = linkedMapOf(
            "人気メニュー" to listOf("special", "あの人の本音と2人の未来"),
            "追加更新メニュー" to listOf("additional", "【追加更新】2人の未来図"),
            "無料メニュー" to listOf("free", "今月の恋愛運（無料）"),
            "人生・仕事" to listOf("life", "仕事運と適職"),
            "恋愛" to listOf("love", "あの人の本音と2人の未来"),
            "結婚・出会い" to listOf("marriage", "運命の結婚相手"),
            "官能" to listOf("官能", "官能・あの人との夜"))
        val top = startTop()
        for ((label, categoryAndTitles) in expected) {
            tap(top, label)
            assertEquals(categoryAndTitles[0], top.spm.shownMenuListCategory)
            val menuList = opened(top, MenuListActivity::class.java)
            // The label is the failure message, so a failing category names itself.
            assertEquals(label, categoryAndTitles.drop(1), menuTitles(menuList.findViewById(R.id.menuList)))
        }
    }

    @Test
    fun crystalReadingOpensTheChosenItemsResult() {
        // Without this call the reading taps open RegisterActivity instead, as
        // readingsRefuseWhatTheyCannotRead checks.
        register(false)
        val top = startTop()
        top.findViewById<Button>(R.id.seeThroughSelectedMenu).performClick()
        // Item 0 needs no partner profile, unlike item 1 in readingsRefuseWhatTheyCannotRead.
        shadowOf(latestDialog()).clickOnItem(0)
        assertEquals("水晶霊視・あなたの恋の行方", top.findViewById<Button>(R.id.seeThroughSelectedMenu).text)
        top.findViewById<ImageView>(R.id.topSeeThrough).performClick()
        assertEquals("ハナコ", top.findViewById<TextView>(R.id.firstNameKana1).text)
        // The main looper's clock moves only when the test advances it, so 8 seconds are run
        // through to let delayed callbacks fire before the result request can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        waitUntil { progressBar(top).visibility == View.INVISIBLE }
        assertEquals("TopActivity", top.realmManager.selectedData.beforeViewName)
        val result = opened(top, ResultActivity::class.java)
        // The whole shown tree is searched, so the title's position does not matter; shownTexts
        // skips views that are not VISIBLE.
        assertTrue(shownTexts(result.window.decorView).contains("水晶霊視・あなたの恋の行方（鑑定済み）"))
        val card = result.findViewById<ImageView>(R.id.motif1_3).drawable
        // createdFromResId ties the shown card to one drawable resource, so this checks the exact
        // card the result picked.
        assertEquals(R.drawable.res_type2_01201, shadowOf(card).createdFromResId)
    }

    @Test
    fun tarotReadingStartsOnceHoweverOftenTapped() {
        register(false)
        val top = startTop()
        top.findViewById<Button>(R.id.topTarotSelectedMenu).performClick()
        shadowOf(latestDialog()).clickOnItem(0)
        top.findViewById<ImageView>(R.id.topTarotAnimationBackground).performClick()
        // The second tap must not start another reading.
        top.findViewById<ImageView>(R.id.topTarotAnimationBackground).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        waitUntil { progressBar(top).visibility == View.INVISIBLE }
        val result = opened(top, ResultActivity::class.java)
        assertEquals(R.drawable.res_type2_07201, shadowOf(result.findViewById<ImageView>(R.id.motif2_3).drawable).createdFromResId)
        // Real time for any second request to be answered on its thread before idle() runs its
        // callbacks; a null next activity then means the result was started only once.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(top).nextStartedActivity)
    }

    @Test
    fun readingsRefuseWhatTheyCannotRead() {
        // no profile: registration first
        val noProfileTop = startTop()
        noProfileTop.findViewById<ImageView>(R.id.topSeeThrough).performClick()
        startedIntent(noProfileTop, RegisterActivity::class.java)
        noProfileTop.findViewById<ImageView>(R.id.topTarotAnimationBackground).performClick()
        startedIntent(noProfileTop, RegisterActivity::class.java)

        register(false)
        // Kept as a controller so Top's lifecycle can be driven later, when it returns from
        // registration.
        val controller = Robolectric.buildActivity(TopActivity::class.java)
        val top = startTop(controller)
        // no item chosen
        top.findViewById<ImageView>(R.id.topSeeThrough).performClick()
        assertEquals("占う項目を選択してください。", shadowOf(latestDialog()).title)
        pressDialog()
        top.findViewById<ImageView>(R.id.topTarotAnimationBackground).performClick()
        assertEquals("占う項目を選択してください。", shadowOf(latestDialog()).title)
        pressDialog()
        // a two-person item without the partner's profile
        top.findViewById<Button>(R.id.topTarotSelectedMenu).performClick()
        shadowOf(latestDialog()).clickOnItem(1)
        top.findViewById<ImageView>(R.id.topTarotAnimationBackground).performClick()
        assertEquals(Prefix.preResultProfileShortageMainMessage, shadowOf(latestDialog()).title)
        pressDialog()
        startedIntent(top, RegisterActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // Seven seconds is what the tarot test idles for a reading; no activity after it means the
        // refused reading did not go on.
        assertNull(shadowOf(top).nextStartedActivity)
        // the same for the crystal; once registration is left by its back button, the crystal reads again
        top.findViewById<Button>(R.id.seeThroughSelectedMenu).performClick()
        shadowOf(latestDialog()).clickOnItem(1)
        top.findViewById<ImageView>(R.id.topSeeThrough).performClick()
        assertEquals(Prefix.preResultProfileShortageMainMessage, shadowOf(latestDialog()).title)
        pressDialog()
        startedIntent(top, RegisterActivity::class.java)
        // The sequence Top goes through when registration closes and Top shows again; the crystal
        // tap after it must open the reading.
        controller.pause().stop().restart().resume()
        top.findViewById<Button>(R.id.seeThroughSelectedMenu).performClick()
        shadowOf(latestDialog()).clickOnItem(0)
        top.findViewById<ImageView>(R.id.topSeeThrough).performClick()
        assertEquals("ハナコ", top.findViewById<TextView>(R.id.firstNameKana1).text)
    }

    @Test
    fun standardMenuAsksForAReviewOnce() {
        register(false)
        val top = startTop()
        tap(top, "今日の運勢")
        assertEquals(Prefix.isReviewdMainMessage, shadowOf(latestDialog()).title)
        // The bar stays hidden while the review dialog waits for an answer.
        assertEquals(View.INVISIBLE, progressBar(top).visibility)
        // Declining still opens PreResult but leaves isReviewd false, so the next tap asks again.
        pressDialog(AlertDialog.BUTTON_NEGATIVE)
        waitUntil { progressBar(top).visibility == View.INVISIBLE }
        startedIntent(top, PreResultActivity::class.java)
        assertFalse(top.spm.isReviewd)

        tap(top, "今日の運勢")
        // Accepting sets isReviewd and opens the store page before PreResult.
        pressDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(top.spm.isReviewd)
        waitUntil { progressBar(top).visibility == View.INVISIBLE }
        // Destructured in start order: the store page first, then PreResult.
        val (store, preResult) = startedIntents(top)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("id=" + Prefix.packageName))
        assertEquals(PreResultActivity::class.java.name, preResult.component!!.className)

        val dialog = latestDialog()
        tap(top, "今日の運勢")
        // The same dialog object as before means the third tap showed no dialog, since isReviewd
        // is now true.
        assertEquals(dialog, latestDialog())
        waitUntil { progressBar(top).visibility == View.INVISIBLE }
        startedIntent(top, PreResultActivity::class.java)
        // Exactly one PreResult and nothing further.
        assertNull(shadowOf(top).nextStartedActivity)
    }
}
