/*
 * Builds the screen shown before a fortune result: the menu caption, price labels, the menu title,
 * the last saved profile and a numbered list of sub-menu titles. onCreate reads the selected menu
 * and profiles from realmManager and wires the buttons. The appraisal buttons run profile checks,
 * then getResult, which chains save calls through nested callbacks. A paid, never-appraised menu
 * then goes to billing instead of the result screen. onResume hides subscription prompts and
 * recreates billingManager, whose success callback records the appraisal history and opens
 * ResultActivity, so a finished purchase always lands on the result.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.commons.getColor
import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeMenuTitle
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeText
import jp.co.jalralio.getsugakuubuka.fortune.model.BillingManager
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams

/**
 * Reads realmManager, spm, idManager and billingManager from CustomActivity; the selected menu
 * must already be saved in realmManager.selectedData before this activity starts.
 */
class PreResultActivity : CustomActivity() {

    /**
     * Set in onCreate and reused by onResume and the billing callback, so onCreate must run before
     * either.
     */
    lateinit var appCode: String
    /**
     * Menu item code copied from the selected data; it keys contents info, pre-results, purchases
     * and history.
     */
    lateinit var itemcd: String
    /**
     * Remembers that the subscription prompt and button were removed, so repeated onResume calls
     * do the removal at most once per instance.
     */
    var iscontractButtonHided = false

    /**
     * Read again in onResume, so it must be assigned in onCreate before any resume logic runs.
     */
    lateinit var contentsInfoParams: ContentsInfoParams

    // 画面生成
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_result)

        // ☆ 初期設定
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        super.initialize(progressBar)

        // ☆ データ取得
        val sdp = realmManager.selectedData!!
        val pd = realmManager.profile
        appCode = "UBK"
        // The selected data is dereferenced with !! here; a missing selection throws before any
        // view is filled.
        itemcd = sdp.itemcd
        var isAppraisalFound = false
        // History is only looked up when at least one profile exists, and always for the last
        // profile's id; with no profile the flag stays false.
        if (pd.size > 0) {
            isAppraisalFound = realmManager.getAppraisalHistoryFound(appCode, itemcd, pd.last()!!.id)
        }
        // Supplies caption, prices, person count, flags and recommends for everything below.
        contentsInfoParams = realmManager.getContentsInfo(appCode, itemcd)

        // ☆ メニュー作成
        // アピール文
        val attractiviness: TextView = findViewById(R.id.attractiviness)
        attractiviness.text = contentsInfoParams.caption
        // 料金表示
        if (contentsInfoParams.price != "0") {   // 有料の場合
            // Prices are compared as strings, so any difference marks a member price. With price
            // "500" and oldPrice "800", the label becomes "会員価格 : 500円".
            val isMember = contentsInfoParams.oldPrice != contentsInfoParams.price
            var priceString = if (isMember) "会員価格 : " else ""
            priceString += contentsInfoParams.price + "円"

            val priceSetting: TextView = makeText(
                this,
                priceString,
                18f,
                getColor(this, R.color.colorAccent),
                Point(wrapContent, wrapContent),
                0,
                0
            )
            // Ids come from idManager so the RelativeLayout rules below can refer to these
            // dynamically created labels.
            priceSetting.id = idManager.newId
            val priceSettingParams = priceSetting.layoutParams as RelativeLayout.LayoutParams
            priceSettingParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            priceSettingParams.setMargins(0, 0, 50, 0)

            val oldPriceSetting: TextView = makeText(
                this, "通常価格 : " + contentsInfoParams.oldPrice + "円",
                18f,
                Color.WHITE,
                Point(wrapContent, wrapContent),
                0,
                0
            )
            oldPriceSetting.id = idManager.newId
            oldPriceSetting.paint.isAntiAlias = true


            // Same test as isMember: the regular price label is only added when the prices differ,
            // and the member price is then placed below it.
            if (contentsInfoParams.price != contentsInfoParams.oldPrice) {
                val oldPriceSettingParams =
                    oldPriceSetting.layoutParams as RelativeLayout.LayoutParams
                oldPriceSettingParams.addRule(RelativeLayout.ALIGN_LEFT, priceSetting.id)
                findViewById<RelativeLayout>(R.id.attractivinessRelativeLayout).addView(
                    oldPriceSetting,
                    oldPriceSettingParams
                )

                // This rule must be set before priceSetting is added, because it is added with
                // these params on the next statement.
                priceSettingParams.addRule(RelativeLayout.BELOW, oldPriceSetting.id)
            }
            findViewById<RelativeLayout>(R.id.attractivinessRelativeLayout).addView(
                priceSetting,
                priceSettingParams
            )

            // 興味を惹かせる
            val attractivinessParams =
                findViewById<TextView>(R.id.attractiviness).layoutParams as RelativeLayout.LayoutParams
            // Only in the paid branch is the caption moved below the price label; for a free menu
            // it keeps its layout position.
            attractivinessParams.addRule(RelativeLayout.BELOW, priceSetting.id)
        }
        // タイトル
        val title: RelativeLayout =
            makeMenuTitle(
                spm,
                this,
                idManager,
                contentsInfoParams,
                Prefix.displaySize.x,
                true,
                isAppraisalFound,
                true,
                0,
                0
            ) {
            }
        findViewById<RelativeLayout>(R.id.titleRelativeLayout).addView(title)

        // With no saved profile an empty ProfileParams is shown, so the name and gender fields get
        // its default values.
        val p = pd.lastOrNull() ?: ProfileParams()
        findViewById<TextView>(R.id.lastNameKana).text = p.lastNameKana
        findViewById<TextView>(R.id.firstNameKana).text = p.firstNameKana
        findViewById<TextView>(R.id.gender).text = p.gender

        // Partner fields are filled only when the last profile passes the target-profile check;
        // otherwise they are cleared.
        if (CommonMethods.isInputtedTargetProfile(p)) {
            findViewById<TextView>(R.id.targetLastNameKana).text = p.targetLastNameKana
            findViewById<TextView>(R.id.targetFirstNameKana).text = p.targetFirstNameKana
            findViewById<TextView>(R.id.targetGender).text = p.targetGender
        } else {
            findViewById<TextView>(R.id.targetLastNameKana).text = ""
            findViewById<TextView>(R.id.targetFirstNameKana).text = ""
            findViewById<TextView>(R.id.targetGender).text = ""
        }

        val preResultData = realmManager.getPreResult(itemcd)
        // Each pre-result row yields two views: a number label "1.", "2.", … and a title aligned
        // to its top and placed to its right.
        for (index in 0 until preResultData.size) {
            val preResult = preResultData[index]
            val indexNumber = makeText(
                this, (index + 1).toString() + ".",
                16f,
                getColor(this, R.color.preResultTextColor),
                Point(wrapContent, wrapContent),
                idManager.beforeId,
                RelativeLayout.BELOW
            )
            // Assigned after makeText used idManager.beforeId, so the row's layout anchor is taken
            // from the id issued before this one.
            indexNumber.id = idManager.newId
            findViewById<RelativeLayout>(R.id.subMenuTitleRelativeLayout).addView(indexNumber)

            val title = makeText(
                this,
                preResult!!.subMenuTitle.replace("<br>", ""),
                16f,
                getColor(this, R.color.preResultTextColor),
                Point(matchParent, wrapContent),
                idManager.beforeId,
                RelativeLayout.ALIGN_TOP
            )
            title.id = idManager.newId
            val titleParams = title.layoutParams as RelativeLayout.LayoutParams
            // Keeps the title right of its own number so long titles wrap beside the index instead
            // of under it.
            titleParams.addRule(RelativeLayout.RIGHT_OF, indexNumber.id)
            findViewById<RelativeLayout>(R.id.subMenuTitleRelativeLayout).addView(
                title,
                titleParams
            )
        }

        // ☆ ボタンアクション
        val touchAppraisalButtonAction: (String) -> Unit = { beforeViewName ->
            if (pd.size == 0) {
                // No profile at all: the dialog's OK saves the selection with " - PreResult"
                // appended, then opens registration.
                showAlertDialog(
                    this,
                    "プロフィールが登録されていません。",
                    "OKを押すとプロフィール登録画面へ移動します。",
                    "OK"
                ) {
                    realmManager.saveSelectedData(
                        appCode,
                        itemcd,
                        "$beforeViewName - PreResult" , -1
                    )
                    presentNextActivity(
                        this,
                        Intent(this, RegisterActivity::class.java),
                        false,
                        "right"
                    )
                }
            } else if (!CommonMethods.isInputtedTargetProfile(pd.last()!!) && contentsInfoParams.person == "2") {
                // Only when person is "2" and the last profile lacks target data; a one-person
                // menu goes on without partner data.
                showAlertDialog(
                    this,
                    "プロフィール情報が不足しています。",
                    "このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。",
                    "OK"
                ) {
                    realmManager.saveSelectedData(
                        appCode,
                        itemcd,
                        "$beforeViewName - PreResult" , -1
                    )
                    presentNextActivity(
                        this,
                        Intent(this, RegisterActivity::class.java),
                        false,
                        "right"
                    )
                }
            } else {
                // A visible progress bar means a request is already running, so further taps are
                // ignored until a callback hides it.
                if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE

                    // 簡易鑑定無料
                    if (beforeViewName.contains("Partly")) {
                        // p is the last profile here, since the branches above return early when
                        // pd is empty.
                        getResult(appCode, contentsInfoParams, p, {
                            progressBar.visibility = View.INVISIBLE
                            realmManager.saveSelectedData(appCode, itemcd, beforeViewName, -1)
                            presentNextActivity(
                                this,
                                Intent(this, ResultActivity::class.java),
                                false,
                                "right"
                            )
                        }, {
                            connectionError(
                                this
                            ) {
                                // 例外時
                                progressBar.visibility = View.INVISIBLE
                            }
                        })
                        // 通常鑑定（未購入の有料メニューは購入へ）
                    } else {
                        getResult(appCode, contentsInfoParams, p, {
                            // Purchase is needed only when this profile has no history for the
                            // item and the menu is paid; the progress bar stays visible until a
                            // billing callback in onResume hides it.
                            if (!isAppraisalFound && contentsInfoParams.price != "0") {
                                val isMonthly = CommonMethods.isMonthlyContracted(spm)
                                var productSku = itemcd.toLowerCase()
                                // Both prices must parse as integers at this point; the member SKU
                                // is only used when the current price is lower than the regular
                                // one.
                                if (contentsInfoParams.price.toInt() < contentsInfoParams.oldPrice.toInt()) {
                                    if (isMonthly) {    // 月額購入&&通常メニューより低価格
                                        // Example: itemcd "ABC" with a monthly contract and a
                                        // discounted price gives "member.abc"; without the
                                        // contract it stays "abc".
                                        productSku = "member.$productSku"
                                    }
                                }
                                realmManager.saveSelectedData(appCode, itemcd, beforeViewName, -1)
                                billingManager.startPurchase(this, productSku, false)
                            } else {
                                progressBar.visibility = View.INVISIBLE
                                realmManager.saveSelectedData(appCode, itemcd, beforeViewName, -1)
                                // Already bought or free: history is saved directly, because no
                                // billing callback will record it.
                                realmManager.saveAppraisalHistory(
                                    appCode,
                                    itemcd,
                                    pd.last()!!.id
                                )
                                presentNextActivity(
                                    this,
                                    Intent(this, ResultActivity::class.java),
                                    false,
                                    "right"
                                )
                            }
                        }, {
                            connectionError(
                                this
                            ) {
                                // 例外時
                                progressBar.visibility = View.INVISIBLE
                            }
                        })
                    }

                }
            }
        }
        // 鑑定ボタン
        findViewById<ImageButton>(R.id.preResultAppraisalButton).setOnClickListener {
            val sdp1 = realmManager.selectedData
            // The button's context is read at tap time from the current selection, not from the
            // copy taken in onCreate.
            touchAppraisalButtonAction(sdp1!!.beforeViewName + "PreResult")
        }
        // 無料 ->　簡易鑑定のみ閲覧可能
        findViewById<ImageButton>(R.id.preResultAppraisalPartlyButton)
            .setOnClickListener {
                val sdp1 = realmManager.selectedData
                touchAppraisalButtonAction(sdp1!!.beforeViewName + "Partly + PreResult")
            }
        // ユーザー情報変更
        findViewById<ImageButton>(R.id.preResultProfileChangeButton).setOnClickListener {
            val sdp1 = realmManager.selectedData
            // Unlike the dialog paths, this saves "UBK" literally and passes 0 as the last
            // argument.
            realmManager.saveSelectedData("UBK", itemcd, sdp1!!.beforeViewName + "PreResult", 0)
            presentNextActivity(
                this,
                Intent(this, RegisterActivity::class.java),
                false,
                "right"
            )
        }
        // 月額購読メニューへ移動
        findViewById<ImageButton>(R.id.contractButton).setOnClickListener {
            presentNextActivity(
                this,
                Intent(this, InductionActivity::class.java),
                false,
                "right"
            )
        }
        // 前の画面に戻る
        findViewById<Button>(R.id.backButton).setOnClickListener {
            val sdp1 = realmManager.selectedData
            // Routing depends only on substrings of beforeViewName; a name matching neither
            // pattern just closes this screen.
            if (sdp1!!.beforeViewName.contains("MenuList")) {
                presentNextActivity(
                    this,
                    Intent(this, MenuListActivity::class.java),
                    false,
                    "right"
                )
            } else if (sdp1.beforeViewName.contains("TopActivity")) {
                presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
            } else {
                finish()
            }
        }

        // ☆ ボタン設定

        findViewById<Button>(R.id.backTopButton).setOnClickListener {
            presentNextActivity(this, Intent(this, TopActivity::class.java), true, "right")
        }



        // 鑑定履歴がある、または無料の場合は簡易鑑定ボタンを削除
        if (isAppraisalFound || contentsInfoParams.price == "0") {
            findViewById<RelativeLayout>(R.id.preResultAppraisalPartlyButtonRelativeLayout).removeView(
                findViewById<ImageButton>(R.id.preResultAppraisalPartlyButton)
            )
        }
    }

    // バックボタンを押したら
    override fun onBackPressed() {
        // Runs the default back handling first, then applies the same routing as backButton.
        super.onBackPressed()
        val sdp = realmManager.selectedData
        if (sdp!!.beforeViewName.contains("MenuList")) {
            presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
        } else if (sdp.beforeViewName.contains("TopActivity")) {
            presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        } else {
            finish()
        }
    }

    // 画面復帰
    override fun onResume() {
        super.onResume()

        // 特典利用
        val isMonthly = CommonMethods.isMonthlyContracted(spm)


        // 月額購入済の場合は、誘導ボタンと誘導説明を非表示
        if (!iscontractButtonHided && isMonthly) {
            // onResume runs again after every return, so the contract prompt is removed only while
            // the flag is still false.
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(
                findViewById<TextView>(R.id.contractDescription1)
            )
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(
                findViewById<ImageButton>(R.id.contractButton)
            )
            iscontractButtonHided = true
        }

        // 価格とオールド価格が等しい場合は、誘導ボタンと誘導説明を非表示
        if (!iscontractButtonHided && contentsInfoParams.price == contentsInfoParams.oldPrice) {
            // Equal prices mean there is no member discount to advertise, so the contract prompt
            // and button go as well.
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(
                findViewById<TextView>(R.id.contractDescription1)
            )
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(
                findViewById<ImageButton>(R.id.contractButton)
            )
            iscontractButtonHided = true
        }

        // 特殊な場合は誘導文を無効化
        if (contentsInfoParams.flags.contains("special")) {
            // A "special" flag drops the second description whatever the price; otherwise it is
            // dropped only for a free menu.
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(
                findViewById<TextView>(R.id.contractDescription2)
            )
            // 通常利用
        } else {
            // 料金無料の場合
            if (contentsInfoParams.price == "0") {
                findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(
                    findViewById<TextView>(R.id.contractDescription2)
                )
            }
        }

        // 結果画面に遷移
        billingManager =
            BillingManager()
        // A fresh BillingManager is created on every resume, so purchases started from the
        // appraisal button report to this instance.
        billingManager.initialize(this, {
            val sdp = realmManager.selectedData
            val pd = realmManager.profile
            // Reads selection and profiles again at callback time; both must exist, as a purchase
            // only starts after the profile checks.
            realmManager.saveAppraisalHistory(appCode, sdp!!.itemcd, pd.last()!!.id)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            presentNextActivity(this, Intent(this, ResultActivity::class.java), true, "right")
            // The result screen replaces this one, so back from the result does not return here.
            finish()
        }, {
            // On billing failure only the spinner is hidden, so the user can tap the appraisal
            // button again.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        })

    }

    // 結果取得
    fun getResult(
        appCode: String,
        contentsInfoParams: ContentsInfoParams,
        profileParams: ProfileParams,
        successAction: () -> Unit,
        errorAction: () -> Unit
    ) {

        // Example: recommends "A_B" gives ["A", "B"]; index 0 is always used, and index 1 is used
        // when person is not "1".
        val recommendedItemcds = contentsInfoParams.recommends.split("_")

        // Saves the result for one recommended item, then its pre-result, then icon ad data; each
        // step starts only inside the previous step's success callback.
        val getResultAction: (String) -> Unit =
            { itemcd: String ->

                val recommendContentsInfoParams = realmManager.getContentsInfo(appCode, itemcd)
                CommonMethods.saveResult(realmManager, recommendContentsInfoParams, profileParams.id,
                    {
                        CommonMethods.savePreResult(realmManager, spm, appCode, itemcd,
                            { // preResult
                                CommonMethods.saveIconAdData(realmManager,
                                    { // iconAd
                                        // A one-person menu finishes after the first recommended
                                        // item; any other value also saves the second item's
                                        // result and pre-result.
                                        if (contentsInfoParams.person == "1") {
                                            successAction()
                                        } else {
                                            CommonMethods.saveResult(realmManager, realmManager.getContentsInfo(appCode, recommendedItemcds[1]) , profileParams.id,
                                                {
                                                    CommonMethods.savePreResult(realmManager, spm, appCode, recommendedItemcds[1],
                                                        {  // preResult
                                                            successAction()
                                                        }
                                                    ) { // preResult
                                                        errorAction()
                                                    }
                                                }
                                            ) { // result
                                                errorAction()
                                            }
                                        }
                                    }) { // iconAd
                                    errorAction()
                                }
                            }) { // preResult
                            errorAction()
                        }
                    })  { // result
                    errorAction()
                }
            }

        // 結果の取得
        CommonMethods.saveResult(
            realmManager, contentsInfoParams, profileParams.id,
            { // result1
                // The main menu's result is saved first; only then is the recommended chain
                // started, so every save finishes before successAction.
                getResultAction(recommendedItemcds[0])
            }
        ) { // result1

            // A failure at any step reaches errorAction once and skips all later saves, since each
            // step runs only on success.
            errorAction()
        }

    }

}
