/*
 * Robolectric tests that drive the real screens from Top. register fills in and saves the profile
 * form. openMenu taps a category on Top and then a menu title on MenuListActivity, waits for the
 * progress bar, and returns the screen that tap opened. Checks read Realm through each activity's
 * realmManager and the started Intents through shadowOf. Each test follows one path from a menu to
 * its pre-result, appraisal, registration or contract screen.
 */
package jp.co.jalralio.getsugakuubuka.fortune

import android.view.View
import android.widget.Button
import jp.co.jalralio.getsugakuubuka.fortune.activity.AdditionalUpdateActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.InductionActivity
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

/** Opening a menu, its pre-result and appraisal, the additional-update pre-result, registration. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, and stop stops
     * it.
     */
    private val server = startContentServer()

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun menuTitleOpensItsPreResult() {
        register(true)
        val preResult = openMenu("恋愛", "あの人の本音", PreResultActivity::class.java)
        // Tapping the menu records its itemcd and the screen it came from in selectedData.
        assertEquals("PG001000", preResult.realmManager.selectedData.itemcd)
        assertEquals("activity.MenuListActivity", preResult.realmManager.selectedData.beforeViewName)
        // Opening the menu has already stored its four sub-menu titles.
        assertEquals(4, preResult.realmManager.getPreResult("PG001000").size)
        // A menu in the 追加更新メニュー category opens AdditionalUpdateActivity, not the pre-result.
        openMenu("追加更新メニュー", "【追加更新】", AdditionalUpdateActivity::class.java)
    }

    @Test
    fun menuWithoutAProfileLeadsToRegistration() {
        // With no profile saved, tapping a menu goes to registration.
        openMenu("恋愛", "あの人の本音", RegisterActivity::class.java)
        // Opened without a profile, the pre-results ask for one.
        val preResult = Robolectric.buildActivity(PreResultActivity::class.java).setup().get()
        preResult.findViewById<View>(R.id.preResultAppraisalButton).performClick()
        assertEquals("プロフィールが登録されていません。", shadowOf(latestDialog()).title)
        openMenu("追加更新メニュー", "【追加更新】", RegisterActivity::class.java)
        val additionalUpdate = Robolectric.buildActivity(AdditionalUpdateActivity::class.java).setup().get()
        // On the additional-update screen, the appraisal button first shows a dialog. Its positive
        // button leads to RegisterActivity.
        additionalUpdate.findViewById<View>(R.id.appraisalButton).performClick()
        pressDialog()
        startedIntent(additionalUpdate, RegisterActivity::class.java)
    }

    @Test
    fun paidPreResultShowsPricesAndItsFullAppraisalEndsUnpaid() {
        register(true)
        val preResult = openMenu("恋愛", "あの人の本音", PreResultActivity::class.java)
        // The pre-result shows the normal and member prices, the numbered sub-menu titles, and
        // both names and genders of the registered profile.
        assertTrue(shownTexts(preResult.window.decorView).containsAll(listOf("通常価格 : 2400円", "会員価格 : 1800円",
            "1.", "あの人の本音", "4.", "2人の未来", "ヤマダ", "ハナコ", "女性", "スズキ", "タロウ", "男性")))
        preResult.findViewById<View>(R.id.preResultAppraisalButton).performClick()
        waitForProgress(preResult)
        // The full appraisal of a paid menu does not complete a purchase here, so no screen opens
        // and no history entry is saved for profile 1.
        assertNull(shadowOf(preResult).nextStartedActivity)
        assertFalse(preResult.realmManager.getAppraisalHistoryFound("UBK", "PG001000", 1))

        // The partial appraisal opens the result without paying and records that path in
        // beforeViewName.
        preResult.findViewById<View>(R.id.preResultAppraisalPartlyButton).performClick()
        waitForProgress(preResult)
        startedIntent(preResult, ResultActivity::class.java)
        assertTrue(preResult.realmManager.selectedData.beforeViewName.endsWith("Partly + PreResult"))
    }

    @Test
    fun freeAppraisalOpensTheResultAndRecordsIt() {
        // A one-person profile is enough for the free menu.
        register(false)
        val preResult = openMenu("無料メニュー", "今月の恋愛運", PreResultActivity::class.java)
        // A free menu has no partial-appraisal button.
        assertNull(preResult.findViewById(R.id.preResultAppraisalPartlyButton))
        preResult.findViewById<View>(R.id.preResultAppraisalButton).performClick()
        waitForProgress(preResult)
        startedIntent(preResult, ResultActivity::class.java)
        // A free appraisal saves a history entry for profile 1 at once.
        assertTrue(preResult.realmManager.getAppraisalHistoryFound("UBK", "PG003000", 1))
        preResult.findViewById<Button>(R.id.backButton).performClick()
        // Back leads to the menu list the pre-result came from.
        startedIntent(preResult, MenuListActivity::class.java)
    }

    @Test
    fun twoPersonMenuAsksForThePartnerAndComesBack() {
        register(false)
        val preResult = openMenu("結婚・出会い", "運命の結婚相手", PreResultActivity::class.java)
        preResult.findViewById<View>(R.id.preResultAppraisalButton).performClick()
        // A two-person menu with no partner saved shows the profile-shortage dialog, whose button
        // leads to registration.
        assertEquals(Prefix.preResultProfileShortageMainMessage, shadowOf(latestDialog()).title)
        pressDialog()
        startedIntent(preResult, RegisterActivity::class.java)
        // After a partner is registered, the form goes back to PreResultActivity and not to Top.
        assertEquals(PreResultActivity::class.java.name, register(true).component!!.className)

        preResult.findViewById<View>(R.id.preResultProfileChangeButton).performClick()
        startedIntent(preResult, RegisterActivity::class.java)
        // The contract button opens InductionActivity for the monthly contract.
        preResult.findViewById<View>(R.id.contractButton).performClick()
        startedIntent(preResult, InductionActivity::class.java)
    }

    @Test
    fun additionalUpdateCountsDownToEachRelease() {
        register(true)
        val additionalUpdate = openMenu("追加更新メニュー", "【追加更新】", AdditionalUpdateActivity::class.java)
        // The sub-menu area alternates titles and their state. The first needs the monthly
        // contract, the next two open in 3 and 7 days, and the last has no label.
        assertEquals(listOf("2人の出会いの意味", "月額会員登録で閲覧可能", "今の2人", "3日後公開", "これからの2人", "7日後公開", "2人の未来図"),
            shownTexts(additionalUpdate.findViewById(R.id.additionalUpdateSubMenuBackgroundCenter)))
        additionalUpdate.findViewById<View>(R.id.appraisalButton).performClick()
        waitForProgress(additionalUpdate)
        // Without a completed purchase, the appraisal opens nothing and saves no history for
        // PG002000.
        assertNull(shadowOf(additionalUpdate).nextStartedActivity)
        assertFalse(additionalUpdate.realmManager.getAppraisalHistoryFound("UBK", "PG002000", 1))
    }

    @Test
    fun registrationNeedsOwnNameAndGender() {
        val form = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        form.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("プロフィール情報が不足しています。", shadowOf(latestDialog()).title)
        // Saving an empty form shows the shortage dialog and stores no profile.
        assertEquals(0, form.realmManager.profile.size)

        // A complete form goes on to TopActivity. Genders are stored as the shown texts 女性 and 男性.
        assertEquals(TopActivity::class.java.name, register(true).component!!.className)
        val profile = form.realmManager.lastProfile
        assertEquals(listOf("ヤマダ", "ハナコ", "女性", "スズキ", "タロウ", "男性"), listOf(profile.lastNameKana, profile.firstNameKana,
            profile.gender, profile.targetLastNameKana, profile.targetFirstNameKana, profile.targetGender))
    }
}
