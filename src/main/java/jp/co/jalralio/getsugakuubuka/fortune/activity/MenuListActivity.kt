/*
 * Lists the menus of the category held in spm.shownMenuListCategory. onCreate first picks a Realm
 * query for that category and its sort order. It then filters each result and turns each remaining
 * one into a row from makeMenuTitle, appended to the menuList layout. The back button and the
 * system back key both move to TopActivity with the "right" transition.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.realm.RealmResults
import io.realm.Sort
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeMenuTitle
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams

class MenuListActivity : CustomActivity() {
    // コンテンツインフォデータ
    lateinit var contentsInfoDatas : RealmResults<ContentsInfoParams>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_menu_list)

        // プログレスバー
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // initialize
        this.initialize(progressBar)

        // バックボタンアクション
        findViewById<Button>(R.id.backButton).setOnClickListener {
            this.presentNextActivity(this@MenuListActivity, Intent(this@MenuListActivity, TopActivity::class.java), false, "right")
        }

        // 表示するコンテンツインフォを選択
        when(this.spm.shownMenuListCategory) {
            "special" -> this.contentsInfoDatas = this@MenuListActivity
                .realmManager.getContentsInfoQuery("UBK")
                .contains("flags","popular")
                .findAll().sort("openedAt", Sort.DESCENDING)
            "additional" -> this.contentsInfoDatas = this@MenuListActivity
                .realmManager.getContentsInfoQuery("UBK")
                .contains("flags","hot")
                .findAll().sort("openedAt", Sort.DESCENDING)
            "free" -> this.contentsInfoDatas = this@MenuListActivity.realmManager.getContentsInfoQuery("UBK")
                .contains("category", "完全無料").or()
                .contains("category", "限定無料").findAll().sort("orderNum", Sort.DESCENDING)
            "life" -> this.contentsInfoDatas = this@MenuListActivity.realmManager.getContentsInfoQuery("UBK")
                .contains("category", "仕事").or()
                .contains("category", "人生").findAll().sort("orderNum", Sort.ASCENDING)
            "love" -> this.contentsInfoDatas = this@MenuListActivity.realmManager.getContentsInfoQuery("UBK")
                .contains("category", "不倫").or()
                .contains("category", "恋愛").or()
                .contains("category", "復縁").or()
                .contains("category", "片想い").or()
                .contains("category", "2人の宿縁").or()
                .contains("category", "官能").or()
                .contains("category", "恋の行方").or()
                .contains("category", "苦しい恋").or()
                .contains("category", "あの人の気持ち").findAll().sort("orderNum", Sort.ASCENDING)
            "marriage" -> this.contentsInfoDatas = this@MenuListActivity.realmManager.getContentsInfoQuery("UBK")
                .contains("category", "結婚").or()
                .contains("category", "出会い").findAll().sort("orderNum", Sort.ASCENDING)
            else -> this.contentsInfoDatas = this@MenuListActivity.realmManager.getContentsInfoQuery("UBK")
                .contains("category", if (this.spm.shownMenuListCategory == "null") "あの人の気持ち"
                else this.spm.shownMenuListCategory).findAll()
                .sort("openedAt", Sort.ASCENDING)
        }

        // プロフィールを取得
        val profileDatas = this@MenuListActivity.realmManager.getProfile()

        // メニューリスト
        for (contentsInfoParams in this.contentsInfoDatas) {
            // && binds tighter than ||, so this reads as: category is none of love, marriage or
            // life, OR the item is flagged "recommend". For example, an item in the "love" list
            // without a "recommend" flag is skipped, while in "free" every item passes this test.
            if (!this.spm.shownMenuListCategory.contains("love")
                && !this.spm.shownMenuListCategory.contains("marriage")
                && !this.spm.shownMenuListCategory.contains("life")
                || contentsInfoParams.flags.contains("recommend")) {
                // リリースされているメニューのみ
                if (this.checkMenuReleased(contentsInfoParams)
                    && contentsInfoParams.itemcd != Prefix.dailyFortuneItemcd
                    && contentsInfoParams.itemcd != Prefix.slideDailyFortuneItemcd
                    && contentsInfoParams.itemcd != Prefix.basicFortuneItemcd1
                    && contentsInfoParams.itemcd != Prefix.basicFortuneItemcd2
                    && !Prefix.tarotRecommendItemcds.contains(contentsInfoParams.itemcd)
                    && !Prefix.seeThroughRecommendItemcd.contains(contentsInfoParams.itemcd)
                ) {
                    // 占い結果が存在するか確認
                    val appraisalResultData = if (profileDatas.size > 0) {
                        // Looks up history for the most recently stored profile. The size check
                        // above guarantees last() has an element.
                        this.realmManager.getAppraisalHistoryFound(
                            "UBK",
                            contentsInfoParams.itemcd,
                            profileDatas.last()!!.id
                        )
                    } else {
                        // With no profile, the row is built as having no stored result.
                        false
                    }

                    // メニュータイトル作成
                    val menuTitle = makeMenuTitle(
                        this.spm,
                        this,
                        this.idManager,
                        contentsInfoParams,
                        Prefix.displaySize.x,
                        true,
                        appraisalResultData,
                        false,
                        0,
                        0,
                        {
                            // OK

                            // 前結果を送る
                            this.sendPreResult(contentsInfoParams.itemcd, profileDatas)
                        }
                    )
                    // Rows are appended in query order, so the sort chosen above sets the display
                    // order.
                    findViewById<LinearLayout>(R.id.menuList).addView(menuTitle)
                }
            }
        }
    }

    /**
     * Takes the same route as the on-screen back button, after the default handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        // 遷移
        this.presentNextActivity(this@MenuListActivity, Intent(this@MenuListActivity, TopActivity::class.java), false, "right")
    }
}
