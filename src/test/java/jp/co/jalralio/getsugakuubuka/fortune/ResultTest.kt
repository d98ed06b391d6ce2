/*
 * Robolectric tests of ResultActivity, reached through real taps. One is a trial of the
 * additional-update menu, and the others use the free menu 今月の恋愛運 appraised by appraiseFreeMenu.
 * They check the shown titles and names, the motif drawables, the lock labels on sub-menus, the
 * banner WebView and the recommendation list. They also check where each button leads and what
 * selectedData records.
 */
package jp.co.jalralio.getsugakuubuka.fortune

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.webkit.WebSettings
import android.webkit.WebView
import jp.co.jalralio.getsugakuubuka.fortune.activity.AdditionalUpdateActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.PreResultActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.ResultActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.TopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The result screen: what it shows, its locked sub-menus, its recommendations. */
@RunWith(RobolectricTestRunner::class)
class ResultTest {
    /**
     * Each test instance starts its own server, and stop stops it.
     */
    private val server = startContentServer()

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun trialOfAnAdditionalUpdateKeepsUnreleasedPartsLockedAndUnpaid() {
        register(true)
        val additionalUpdate = openMenu("追加更新メニュー", "【追加更新】", AdditionalUpdateActivity::class.java)
        // The partial appraisal opens the result without a purchase.
        additionalUpdate.findViewById<View>(R.id.partlyAppraisalButton).performClick()
        waitForProgress(additionalUpdate)
        val result = opened(additionalUpdate, ResultActivity::class.java)

        val texts = shownTexts(result.window.decorView)
        assertTrue(texts.containsAll(listOf("【追加更新】2人の未来図（鑑定済み）", "ハナコ", "タロウ", "今月の恋愛運（無料）", "仕事運と適職", "星占い日記", "夢占いノート")))
        // Each motif ImageView must be created from the expected drawable resource.
        assertEquals(R.drawable.res_type1_0101, shadowOf(result.findViewById<ImageView>(R.id.motif1_1).drawable).createdFromResId)
        assertEquals(R.drawable.res_type1_0301, shadowOf(result.findViewById<ImageView>(R.id.motif2_1).drawable).createdFromResId)
        val subMenus = shownTexts(result.findViewById(R.id.subMenuLinearLayout))
        // Texts with さん are block bodies and are filtered out. The first block shows its body, and
        // each later block shows its title, its lock label and a continue button priced at 2400円.
        assertEquals(listOf("2人の出会いの意味", "今の2人", "月額会員登録で閲覧可能", "続きを鑑定する（2400円）",
            "これからの2人", "3日後公開", "続きを鑑定する（2400円）", "2人の未来図", "7日後公開", "続きを鑑定する（2400円）"),
            subMenus.filter { !it.contains("さん") })
        assertTrue(subMenus[1].contains("ハナコさん"))

        tap(result, "続きを鑑定する")
        waitForProgress(result)
        // Continuing from the result records ResultToResult. Without a completed purchase, nothing
        // opens and no history is saved.
        assertEquals("ResultToResult", result.realmManager.selectedData.beforeViewName)
        assertFalse(result.realmManager.getAppraisalHistoryFound("UBK", "PG002000", 1))
        assertNull(shadowOf(result).nextStartedActivity)

        result.findViewById<Button>(R.id.backButton).performClick()
        // Back from the result goes to Top.
        startedIntent(result, TopActivity::class.java)
    }

    /** Appraises the free menu 今月の恋愛運 from its pre-result, which then opens the result. */
    private fun appraiseFreeMenu(): PreResultActivity {
        register(false)
        val preResult = openMenu("無料メニュー", "今月の恋愛運", PreResultActivity::class.java)
        preResult.findViewById<View>(R.id.preResultAppraisalButton).performClick()
        waitForProgress(preResult)
        return preResult
    }

    @Test
    fun freeResultShowsTheBannerAndOpensARecommendation() {
        val result = opened(appraiseFreeMenu(), ResultActivity::class.java)

        // Free results show the banner in advertising3, since the showAdFlag default "1" shows it.
        assertEquals(Prefix.advertisingUrl(3), shadowOf(result.findViewById<WebView>(R.id.advertising3)).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, result.findViewById<WebView>(R.id.advertising3).settings.mixedContentMode)
        tap(result, "この鑑定を見る")
        waitForProgress(result)
        startedIntent(result, PreResultActivity::class.java)
        assertEquals("PG004000", result.realmManager.selectedData.itemcd)
        // The recommendation's preview button opens the pre-result of PG004000 and records
        // ResultRecommend as the previous screen.
        assertEquals("ResultRecommend", result.realmManager.selectedData.beforeViewName)
    }

    @Test
    fun recommendationWithOneSubMenuShowsNoPreview() {
        val preResult = appraiseFreeMenu()
        val realm = preResult.realmManager
        // Overwrites PG004000's stored result with only its first block before the result screen
        // is built.
        realm.saveResult("PG004000", listOf(realm.getResultSubMenu("PG004000")[0]), realm.getResultImage("PG004000")[0])
        val result = opened(preResult, ResultActivity::class.java)
        val recommends = shownTexts(result.findViewById(R.id.recommendLinearLayout))
        // With one block, the recommendation still shows its title but has no preview button.
        assertTrue(recommends.contains("仕事運と適職") && !recommends.contains("この鑑定を見る"))
    }
}
