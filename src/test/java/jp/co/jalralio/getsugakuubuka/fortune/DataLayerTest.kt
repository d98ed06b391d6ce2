/*
 * Robolectric tests of the data layer: contract dates in SharedPreferencesManager, RealmManager
 * queries, the asynchronous save calls of CommonMethods, and BillingManager. The save calls report
 * through an ok and an error callback, and request turns that into a Boolean by waiting until one
 * of them has run. Tests that need content start an HttpServer with startContentServer. tearDown
 * stops that server and clears the "fortune.server" system property, which
 * noServerCallsErrorAndStoresNothing sets. Every test uses the Realm and preferences of the
 * Robolectric application context.
 */
package jp.co.jalralio.getsugakuubuka.fortune

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import io.realm.Sort
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.model.BillingManager
import jp.co.jalralio.getsugakuubuka.fortune.model.RealmManager
import jp.co.jalralio.getsugakuubuka.fortune.model.SharedPreferencesManager
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val realmManager = RealmManager(context)
    private val spm = SharedPreferencesManager(context)
    /**
     * Null unless a test starts a server, so tearDown must use a safe call.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        // Clearing the property keeps one test's fortune.server value out of the tests that
        // follow.
        System.clearProperty("fortune.server")
    }

    /** Runs one request and returns true for ok, false for error. */
    private fun request(call: (ok: () -> Unit, error: () -> Unit) -> Unit): Boolean {
        // Null until a callback runs. A second callback would overwrite it.
        var outcome: Boolean? = null
        call({ outcome = true }, { outcome = false })
        // The save calls may answer after call returns, so the result is read only once either
        // callback has set it.
        waitUntil { outcome != null }
        return outcome!!
    }

    /**
     * An unsaved menu row holding only appCode and itemcd, which is all the save calls below are
     * given.
     */
    private fun menu(appCode: String, itemcd: String) = ContentsInfoParams().also { it.appCode = appCode; it.itemcd = itemcd }

    @Test
    fun monthlyContractLastsOneMonth() {
        // The date is formatted in Tokyo time, so the stored text matches the "yyyy-MM-dd
        // 12:00:00.000+09:00" form of getContractDate.
        val tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).also { it.timeZone = tokyo.timeZone }
        spm.contractDate = format.format(tokyo.time) + " 12:00:00.000+09:00"
        assertTrue(CommonMethods.isMonthlyContracted(spm))
        // Two months back lies outside the one-month term.
        tokyo.add(Calendar.MONTH, -2)
        spm.contractDate = format.format(tokyo.time) + " 12:00:00.000+09:00"
        assertFalse(CommonMethods.isMonthlyContracted(spm))
        // With the date cleared, there is no contract.
        spm.contractDate = ""
        assertFalse(CommonMethods.isMonthlyContracted(spm))
    }

    @Test
    fun catalogueQueryFiltersAndSortsAsMenuListDoes() {
        fun row(appCode: String, itemcd: String, category: String, orderNum: Int) =
            menu(appCode, itemcd).also { it.category = category; it.orderNum = orderNum }
        // Six rows over two app codes. C4 is in neither free category, and the UBN rows test how
        // or() groups with the appCode filter.
        realmManager.saveContentsInfo(listOf(
            row("UBK", "A1", "完全無料", 1), row("UBK", "B3", "限定無料", 3), row("UBK", "A2", "完全無料", 2),
            row("UBK", "C4", "恋愛", 4), row("UBN", "XA5", "完全無料", 5), row("UBN", "XB0", "限定無料", 0)))
        fun query(order: Sort) = realmManager.getContentsInfoQuery("UBK")
            .contains("category", "完全無料").or()
            .contains("category", "限定無料").findAll().sort("orderNum", order).map { it.itemcd }
        // appCode = UBK and A, or B: the other app's B row is in, its A row is not
        assertEquals(listOf("B3", "A2", "A1", "XB0"), query(Sort.DESCENDING))
        // Traced: the UBK rows in either category are A1, A2 and B3, and XB0 joins through the
        // 限定無料 branch. Ascending by orderNum gives 0, 1, 2, 3, so XB0 comes first. XA5 (UBN, 完全無料)
        // fails the appCode part.
        assertEquals(listOf("XB0", "A1", "A2", "B3"), query(Sort.ASCENDING))
    }

    @Test
    fun serverDataIsStored() {
        server = startContentServer()
        // Saving assigns the profile an id, read back through lastProfile, and saveResult gets
        // that id.
        realmManager.saveProfile(ProfileParams().also { it.lastNameKana = "ヤマダ"; it.firstNameKana = "ハナコ"; it.gender = "1" })
        val profileId = realmManager.lastProfile.id

        assertTrue(request { ok, error -> CommonMethods.saveResult(realmManager, menu("UBK", "PG007100"), profileId, ok, error) })
        val subMenus = realmManager.getResultSubMenu("PG007100")
        // Two blocks with ids 1 and 2 are stored for PG007100, and their bodies name the saved
        // profile's first name ハナコ.
        assertEquals(listOf(1, 2), subMenus.map { it.id })
        assertEquals("ハナコさんは、これまで人との出会いをきっかけに道を切り開いてきました。", subMenus[0].body)
        assertTrue(subMenus[1].body.startsWith("ハナコさん"))
        // motifDataMe holds "_"-joined motif numbers, here a single entry "1_1".
        assertEquals(listOf("1_1"), realmManager.getResultImage("PG007100").map { it.motifDataMe })

        assertTrue(request { ok, error -> CommonMethods.savePreResult(realmManager, spm, "UBK", "PG001000", ok, error) })
        assertEquals(listOf("あの人の本音", "あの人が見たあなた", "2人の距離", "2人の未来"),
            realmManager.getPreResult("PG001000").map { it.subMenuTitle })

        assertTrue(request { ok, error -> CommonMethods.saveIconAdData(realmManager, ok, error) })
        val ads = realmManager.iconAds
        assertEquals(listOf("StarDiary", "MoonCalendar", "DreamNote"), ads.map { it.projectName })
        // Each stored image must match its stub PNG byte for byte, so the download is stored
        // unchanged and not empty.
        for (ad in ads) {
            assertTrue(ad.image.isNotEmpty())
            assertArrayEquals(File("stubs/data/icons/" + ad.projectName + ".png").readBytes(), ad.image)
        }
    }

    @Test
    fun errorAnswerCallsErrorAndStoresNothing() {
        server = startContentServer()
        // PG999999 gets an error answer. Both calls must report error and leave no result, image
        // or pre-result rows behind.
        assertFalse(request { ok, error -> CommonMethods.saveResult(realmManager, menu("UBK", "PG999999"), 0, ok, error) })
        assertTrue(realmManager.getResultSubMenu("PG999999").isEmpty())
        assertTrue(realmManager.getResultImage("PG999999").isEmpty())
        assertFalse(request { ok, error -> CommonMethods.savePreResult(realmManager, spm, "UBK", "PG999999", ok, error) })
        assertTrue(realmManager.getPreResult("PG999999").isEmpty())
    }

    @Test
    fun noServerCallsErrorAndStoresNothing() {
        // The port is free when the socket closes, and nothing listens on it afterwards, so every
        // request to it fails.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("fortune.server", "http://127.0.0.1:$port")
        assertFalse(request { ok, error -> CommonMethods.saveResult(realmManager, menu("UBK", "PG007100"), 0, ok, error) })
        assertTrue(realmManager.getResultSubMenu("PG007100").isEmpty())
        assertTrue(realmManager.getResultImage("PG007100").isEmpty())
        assertFalse(request { ok, error -> CommonMethods.savePreResult(realmManager, spm, "UBK", "PG001000", ok, error) })
        assertTrue(realmManager.getPreResult("PG001000").isEmpty())
        // The icon ad download must fail the same way and store no ads.
        assertFalse(request { ok, error -> CommonMethods.saveIconAdData(realmManager, ok, error) })
        assertTrue(realmManager.iconAds.isEmpty())
    }

    @Test
    fun purchaseWithoutPlayStoreFails() {
        // BillingManager needs a real Activity for both initialize and startPurchase.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var succeeded = false
        var failed = false
        val billing = BillingManager()
        billing.initialize(activity, { succeeded = true }, { failed = true })
        billing.startPurchase(activity, "pg001000", false)
        // With no Play Store in the test environment, the purchase can only report failure. The
        // test waits for that callback and checks that success never ran.
        waitUntil { failed }
        assertFalse(succeeded)
    }
}
