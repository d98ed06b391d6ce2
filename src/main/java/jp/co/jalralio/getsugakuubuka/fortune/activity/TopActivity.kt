/*
 * Entry screen. It builds the category and navigation buttons at once, then shows the progressBar
 * while the menu catalogue downloads and the subscription is checked. Only after both finish does
 * it build the top menus and the crystal and tarot choosers from stored data. The chosen category
 * reaches MenuListActivity through spm, not through Intent extras. Readings depend on a stored
 * profile; without one, their images lead to registration, with this screen recorded as the one to
 * return to. sendResult starts the SendResultStep chain, which fetches and stores results one
 * after another.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.realm.RealmResults
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeMenuTitle

/**
 * The launcher: loads the menu catalogue, checks the monthly contract, and offers the crystal and
 * tarot readings, Top's own menus, the menu lists by category and the other screens.
 */
class TopActivity : CustomActivity() {
    // 水晶・タロットの演出中
    var isSeeThroughTouched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top)

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        initialize(progressBar)

        // 画面情報
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getSize(Prefix.displaySize)

        // カテゴリー別メニュー一覧へ
        val categories = listOf("special" to "人気メニュー", "additional" to "追加更新メニュー", "free" to "無料メニュー",
            "life" to "人生・仕事", "love" to "恋愛", "marriage" to "結婚・出会い") + Prefix.menuCategories.map { it to it }
        // The six fixed categories come first, followed by each entry of Prefix.menuCategories
        // labelled with its own name.
        for ((category, label) in categories) {
            val categoryButton = Button(this)
            categoryButton.text = label
            categoryButton.setOnClickListener {
                // The category is stored in the settings before navigating; the Intent itself
                // carries no extras.
                spm.shownMenuListCategory = category
                presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
            }
            findViewById<LinearLayout>(R.id.categoryLinearLayout).addView(categoryButton)
        }

        // 各画面へ
        findViewById<Button>(R.id.registerButton).setOnClickListener { openRegister() }
        // Each of these buttons opens its screen with no extra data and default stacking.
        mapOf(R.id.inductionButton to InductionActivity::class.java, R.id.questionsButton to QuestionsActivity::class.java,
            R.id.fortuneTellerButton to FortuneTellerActivity::class.java, R.id.fortuneAppNaviButton to FortuneAppNaviActivity::class.java
        ).forEach { (buttonId, activity) ->
            findViewById<Button>(buttonId).setOnClickListener { presentNextActivity(this, Intent(this, activity), false, "right") }
        }

        // メニュー情報を取得し、月額契約を確認してから表示
        progressBar.visibility = View.VISIBLE
        // The menus are built only after the catalogue is saved and checkSubscription calls back,
        // because showMenus reads the stored contents info and the prices depend on the contract
        // state.
        CommonMethods.saveContentsInfo(realmManager, {
            billingManager.checkSubscription(this, spm, Prefix.skipMonthlyContractStatusCheck) {
                progressBar.visibility = View.INVISIBLE
                showMenus()
            }
        }, {
            // On failure showMenus never runs, so the screen keeps only the buttons made above.
            connectionError(this) { progressBar.visibility = View.INVISIBLE }
        })
    }

    // 登録画面などから戻ったら、水晶・タロットをまた占えるようにする
    override fun onResume() {
        super.onResume()
        isSeeThroughTouched = false
    }

    private fun showMenus() {
        // All stored profiles; the last one is treated as the current user.
        val profileDatas = realmManager.profile

        // トップのメニュー（MenuListActivityに出ないもの）
        for (itemcd in listOf(Prefix.dailyFortuneItemcd, Prefix.basicFortuneItemcd1, Prefix.basicFortuneItemcd2)) {
            val contentsInfoParams = realmManager.getContentsInfo("UBK", itemcd)
            // An item is marked appraised only if a profile exists and a history row matches it.
            // With no profile, && stops before last() is reached.
            val isAppraised = profileDatas.size > 0 && realmManager.getAppraisalHistoryFound("UBK", itemcd, profileDatas.last()!!.id)
            // Each item is shown at full display width with its price, not as a header, with no
            // margins, and a tap goes to MenuTitleAction.
            findViewById<LinearLayout>(R.id.topMenuLinearLayout).addView(makeMenuTitle(spm, this, idManager, contentsInfoParams,
                Prefix.displaySize.x, true, isAppraised, false, 0, 0, MenuTitleAction(this, contentsInfoParams, profileDatas)))
        }

        // 水晶とタロットの項目選択
        setMenuChooser(R.id.seeThroughSelectedMenu, Prefix.seeThroughRecommendItemcd)
        setMenuChooser(R.id.topTarotSelectedMenu, Prefix.tarotRecommendItemcds)
        // Both readings need a profile (their listeners read the last one), so without one they
        // lead to registration.
        if (profileDatas.size > 0) {
            SeeThroughBinding(this, profileDatas)()
            TarotBackgroundBinding(this, profileDatas)()
        } else {
            findViewById<ImageView>(R.id.topSeeThrough).setOnClickListener { openRegister() }
            findViewById<ImageView>(R.id.topTarotAnimationBackground).setOnClickListener { openRegister() }
        }
    }

    // 選んだ項目の名前を表示し、番号をタグに持つ
    private fun setMenuChooser(buttonId: Int, itemcds: List<String>) {
        val menuButton = findViewById<Button>(buttonId)
        menuButton.setOnClickListener {
            // Titles are read when the button is tapped, so they reflect the catalogue stored at
            // that moment. The chosen index into this list, not the itemcd, is kept in the
            // button's tag.
            val titles = itemcds.map { realmManager.getContentsInfo("UBK", it).title }
            AlertDialog.Builder(this).setItems(titles.toTypedArray()) { _, index ->
                menuButton.text = titles[index]
                menuButton.tag = index
            }.show()
        }
    }

    // 登録後にトップへ戻るよう記録してプロフィール登録へ
    private fun openRegister() {
        realmManager.saveSelectedData("UBK", "", localClassName, -1)
        presentNextActivity(this, Intent(this, RegisterActivity::class.java), false, "right")
    }

    /**
     * Fetches the results that the item's result screen shows, then opens it (see SendResultStep).
     */
    fun sendResult(itemcd: String, profileDatas: RealmResults<*>, beforeViewName: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Each step is a callable holding the previous one. The trailing () runs the first step
        // now, and later steps follow from fetch callbacks on the main thread.
        ItemResultStep(SendResultRequest(this, itemcd, profileDatas, beforeViewName))()
    }
}
