/*
 * Contract and profile checks, plus the server calls. Each save function gives fetch two things: a
 * loader, which reads a URL and maps the JSON into Realm model objects on a new thread, and a
 * saver, which RealmManager runs back on the main thread before ok. If loading throws IOException
 * or JSONException, error runs instead and nothing is saved. list copies JSON keys into fields of
 * the same name, so the model field names define the expected response keys.
 */
package jp.co.jalralio.getsugakuubuka.fortune.commons

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.model.RealmManager
import jp.co.jalralio.getsugakuubuka.fortune.model.SharedPreferencesManager
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.IconAdParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.PreResultParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ResultImageParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ResultSubMenuParams

/**
 * Rules and server calls shared by the screens. Requests run off the main thread; what they bring
 * is stored, and ok or error is called, on the main thread.
 */
object CommonMethods {

    // 月額契約が有効か（契約日から1か月未満）
    fun isMonthlyContracted(spm: SharedPreferencesManager): Boolean {
        // An empty contract date means no contract. Any other value must parse with the pattern
        // below, or parse throws.
        if (spm.contractDate == "") {
            return false
        }
        val limit = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
        // contractDate must look like yyyy-MM-dd HH:mm:ss.SSS followed by an offset such as
        // +09:00; the offset fixes the instant.
        limit.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSXXX", Locale.JAPAN).parse(spm.contractDate)!!
        // Adds one calendar month, clamped to the month's length, so a contract on the 31st ends
        // on the last day of a shorter following month.
        limit.add(Calendar.MONTH, 1)
        // Valid while now is strictly before that limit.
        return Date().before(limit.time)
    }

    // 相手のプロフィールが入力済みか
    fun isInputtedTargetProfile(profile: ProfileParams): Boolean {
        // All three target fields must be non-empty.
        return profile.targetLastNameKana != "" && profile.targetFirstNameKana != "" && profile.targetGender != ""
    }

    // メニュー一覧を取得して保存
    fun saveContentsInfo(realmManager: RealmManager, ok: () -> Unit, error: () -> Unit) {
        fetch({
            // A GET request with basic auth, because no form is given. Each array element becomes
            // a fresh ContentsInfoParams.
            list(JSONArray(read(Prefix.contentsInfoUrl(Prefix.appCode), null, Prefix.fortuneApiAuthId, Prefix.fortuneApiAuthPassword))) { ContentsInfoParams() }
        }, realmManager::saveContentsInfo, ok, error)
    }

    // プレ結果を取得して保存
    fun savePreResult(realmManager: RealmManager, spm: SharedPreferencesManager, appCode: String, itemcd: String, ok: () -> Unit, error: () -> Unit) {
        fetch({
            // itemcd is set before list fills the fields, so an itemcd key in the JSON would
            // replace it.
            list(JSONArray(read(Prefix.preResultUrl(appCode, itemcd), null, Prefix.fortuneApiAuthId, Prefix.fortuneApiAuthPassword))) { PreResultParams().also { it.itemcd = itemcd } }
        }, { preResults -> realmManager.savePreResult(itemcd, preResults) }, ok, error)
    }

    // 鑑定結果を取得して保存（サブメニューとモチーフ）
    fun saveResult(realmManager: RealmManager, contentsInfoParams: ContentsInfoParams, profileId: Int, ok: () -> Unit, error: () -> Unit) {
        val itemcd = contentsInfoParams.itemcd
        // An unknown profileId, such as 0 when there is no profile, falls back to a new
        // ProfileParams().
        val profile = realmManager.getProfile(profileId) ?: ProfileParams()
        // The form body is key=value pairs joined with &, with values URL-encoded as UTF-8; for
        // example, a space in a name is sent as +.
        val form = listOf(
            "itemcd" to itemcd,
            "lastNameKana" to profile.lastNameKana,
            "firstNameKana" to profile.firstNameKana,
            "gender" to profile.gender,
            "targetLastNameKana" to profile.targetLastNameKana,
            "targetFirstNameKana" to profile.targetFirstNameKana,
            "targetGender" to profile.targetGender
        ).joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        fetch({
            // Sent as a POST, because a form is given, with the result API's own credentials.
            val result = JSONObject(read(Prefix.resultUrl(contentsInfoParams.appCode, itemcd), form, Prefix.resultApiAuthId(), Prefix.resultApiAuthPassword()))
            val resultImage = ResultImageParams().also {
                it.itemcd = itemcd
                // getString throws JSONException when a key is missing, which fetch turns into
                // error.
                it.motifDataMe = result.getString("motifDataMe")
                it.motifDataYou = result.getString("motifDataYou")
            }
            // Sub-menus and image are returned together, so neither is saved unless the whole
            // response parsed.
            Pair(list(result.getJSONArray("subMenus")) { ResultSubMenuParams().also { it.itemcd = itemcd } }, resultImage)
        }, { realmManager.saveResult(itemcd, it.first, it.second) }, ok, error)
    }

    // アイコン広告と画像を取得して保存
    fun saveIconAdData(realmManager: RealmManager, ok: () -> Unit, error: () -> Unit) {
        fetch({
            // Each ad's image is downloaded inside the same background task, so one failed image
            // fails the whole batch and no ads are saved.
            list(JSONArray(read(Prefix.iconAdDataUrl, null, "", ""))) { IconAdParams() }.onEach {
                it.image = readBytes(Prefix.iconAdImageUrl(it.projectName), null, "", "")
            }
        }, realmManager::saveIconAds, ok, error)
    }

    // conditionが成り立つ間メインスレッドで待ってからactionを一度実行
    fun wait(condition: () -> Boolean, action: () -> Unit) {
        // Checks every 100 ms on the main thread. action runs once, the first time the condition
        // is false, and never sooner than 100 ms after the call.
        Handler(Looper.getMainLooper()).postDelayed({
            if (condition()) wait(condition, action) else action()
        }, 100)
    }

    fun delayProcess(delayMillis: Long, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
    }

    private fun <T> fetch(load: () -> T, save: (T) -> Unit, ok: () -> Unit, error: () -> Unit) {
        // Each request gets a new thread, and only load runs on it.
        thread {
            // Only IOException and JSONException are caught here; any other exception leaves the
            // thread uncaught.
            val loaded = try {
                load()
            } catch (e: IOException) {
                null
            } catch (e: JSONException) {
                null
            }
            Handler(Looper.getMainLooper()).post {
                // A load that returns null also counts as a failure.
                if (loaded == null) {
                    error()
                } else {
                    // The data is saved before ok runs, so code in ok finds it already stored.
                    save(loaded)
                    ok()
                }
            }
        }
    }

    private fun read(url: String, form: String?, authId: String, authPassword: String): String {
        return String(readBytes(url, form, authId, authPassword), Charsets.UTF_8)
    }

    /**
     * The setting fortune.server (for example http://127.0.0.1:8080) takes the place of the URL's
     * scheme and host; without it the request goes where Prefix says.
     */
    private fun readBytes(url: String, form: String?, authId: String, authPassword: String): ByteArray {
        val server = System.getProperty("fortune.server")
        val connection = URL(if (server == null) url else url.replaceFirst(Regex("^https?://[^/]+"), server)).openConnection() as HttpURLConnection
        // 10 seconds to connect and 10 seconds per read; a timeout is an IOException and so leads
        // to error.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        // An empty authId sends no Authorization header, as the icon ad calls do.
        if (authId != "") {
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("$authId:$authPassword".toByteArray(), Base64.NO_WRAP))
        }
        // Setting doOutput makes HttpURLConnection send the request as a POST.
        if (form != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        // For an HTTP status of 400 or more, getInputStream throws IOException.
        return connection.inputStream.use { it.readBytes() }
    }

    // JSONの各項目を同名のフィールドへ
    private fun <T : Any> list(array: JSONArray, make: () -> T): List<T> {
        // Every array element must be an object, or getJSONObject throws.
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            make().also { model ->
                for (field in model.javaClass.declaredFields.filter { json.has(it.name) }) {
                    field.isAccessible = true
                    // int fields use getInt, which also accepts numeric strings, and every other
                    // field receives a String. So fields named in the JSON must be int or String.
                    field.set(model, if (field.type == Int::class.javaPrimitiveType) json.getInt(field.name) else json.getString(field.name))
                }
            }
        }
    }
}
