/*
 * Builds the pre-result screen for one content item and wires its buttons. onCreate reads the
 * selected item, the profile list and the content info from realmManager. From these it lays out
 * the price, title, sub-menu release rows and profile names. Both appraisal buttons feed
 * touchAppraisalButtonAction, which checks the profile and then calls getResult. getResult chains
 * CommonMethods saves and, on success, either opens ResultActivity or starts a purchase. onResume
 * rebuilds billingManager, whose success callback records the appraisal history. The
 * iscontractButtonHided flag is shared by onCreate and onResume, so the contract views are removed
 * at most once.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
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

class AdditionalUpdateActivity : CustomActivity() {
    /*
        一人用、二人用共通プレリザルト(追加更新)
    */
    var iscontractButtonHided = false

	/**
	 * Set to "UBK" in onCreate before any use, and read again later by the billing callback
	 * registered in onResume.
	 */
	lateinit var appCode: String
	/**
	 * Taken from the selected data saved by the previous screen; it keys the content info, history
	 * lookup and purchase item id.
	 */
	lateinit var itemcd: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additional_update)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Runs first, before any realmManager read, with the same ProgressBar that the appraisal
        // flow later shows and hides.
        initialize(progressBar)

        val selectedDataParams = realmManager.selectedData
        val profileDatas = realmManager.profile
        appCode = "UBK"
        // Copied once here; click handlers re-read realmManager.selectedData at tap time instead
        // of reusing this snapshot.
        itemcd = selectedDataParams.itemcd
        //鑑定履歴の有無
        var isAppraisalHistoryFound = false
        if (profileDatas.size > 0) {
            // Looks up history only for the newest profile. With no profiles the flag stays false
            // and the screen is treated as never appraised.
            isAppraisalHistoryFound = realmManager.getAppraisalHistoryFound(appCode, itemcd, profileDatas.last()!!.id)
        }

        // The single source for caption, prices, person count and recommends used throughout this
        // screen and getResult.
        val contentsInfoParams = realmManager.getContentsInfo(appCode, itemcd)

        val attractivinessTextView = findViewById<TextView>(R.id.attractiviness)
        // Shows the content's caption in the attractiviness view.
        attractivinessTextView.text = contentsInfoParams.caption

        //価格表示
        if (contentsInfoParams.price != "0") {
            //古い値段と新しい値段が異なる場合、新しい値段の前に矢印
            val separator = then(contentsInfoParams.oldPrice != contentsInfoParams.price ,"→") ?: ""
            //新しい値段
            val newPriceTextView = makeText(
                this,
                "${separator}${contentsInfoParams.price}円",
                18f ,
                getColor(this, R.color.preResultTextColor),
                Point(wrapContent, wrapContent),
                0,
                0
            )
            // The new price gets an id so the old price can be placed LEFT_OF it. Example: price
            // "980", oldPrice "1200" gives "→980円" at the right with "1200円" struck through to its
            // left. If both are "980", only "980円" appears, without an arrow.
            newPriceTextView.id = idManager.newId
            val newPriceTextparams = newPriceTextView.layoutParams as RelativeLayout.LayoutParams
            newPriceTextparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // Anchors the new price to the right edge with a 50 px right margin; the old price,
            // when shown, sits immediately left of it.
            newPriceTextparams.setMargins(0,0,50,0)
            //古い値段
            val oldPriceTextView = makeText(
                this,
                "${contentsInfoParams.oldPrice}円",
                18f ,
                getColor(this, R.color.colorAccent),
                Point(wrapContent, wrapContent),
                0,
                0
            )
            // Given its own id like the new price, although only the new price's id is referenced
            // by a layout rule.
            oldPriceTextView.id = idManager.newId
            //取り消し線
            val oldPriceTextViewPaint = oldPriceTextView.paint
            oldPriceTextViewPaint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            //古い値段が新しい値段と異なる場合のみ、古い値段を表示
            if (contentsInfoParams.price != contentsInfoParams.oldPrice) {
                val oldPriceTextParams = oldPriceTextView.layoutParams as RelativeLayout.LayoutParams
                oldPriceTextParams.addRule(RelativeLayout.LEFT_OF,newPriceTextView.id)
                // The old price is added first, but its LEFT_OF rule points at the new price's id,
                // which is already assigned, so adding order does not affect placement.
                findViewById<RelativeLayout>(R.id.attractivinessRelativeLayout).addView(oldPriceTextView,oldPriceTextParams)
            }
            //新しい値段を追加
            findViewById<RelativeLayout>(R.id.attractivinessRelativeLayout).addView(newPriceTextView,newPriceTextparams)
        }

		//タイトル
		val menuTitle = makeMenuTitle(
			spm,
			this,
			idManager,
			contentsInfoParams,
			Prefix.displaySize.x,
			true,
			isAppraisalHistoryFound,
			true,
			0,
            0){}
		// The title is built with the history flag, so its content can vary with whether this item
		// was already appraised.
		findViewById<RelativeLayout>(R.id.titleRelativeLayout).addView(menuTitle)

		//月額有効か判定
		val isValidMonthly = CommonMethods.isMonthlyContracted(spm)

        //サブメニュー生成
        val preResultSubMenuDatas = realmManager.getPreResult(contentsInfoParams.itemcd)
        val appraisalSubMenuContainerLL = LinearLayout(this, null)
        appraisalSubMenuContainerLL.orientation = LinearLayout.VERTICAL
        // Icon edge is 5% of display width, e.g. 1080 px gives 54 px, and the same value is reused
        // as the icon's start margin.
        val iconSize = (Prefix.displaySize.x * 0.05).toInt()
        for ((index, preResultSubMenuParams) in preResultSubMenuDatas.withIndex()) {
            // 追加のコンテナ
            val appraisalSubMenuRL = RelativeLayout(this, null)
            val appraisalSubMenuParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            //アイコン設定
            val subMenuIconIV = ImageView(this, null)
            subMenuIconIV.adjustViewBounds = true
            subMenuIconIV.scaleType = ImageView.ScaleType.FIT_XY
            subMenuIconIV.setImageResource(R.drawable.top_additional_update_sub_menu_icon)
            subMenuIconIV.id = idManager.newId
            val subMenuIconParams = RelativeLayout.LayoutParams(iconSize, iconSize)
            subMenuIconParams.marginStart = iconSize
            appraisalSubMenuRL.addView(subMenuIconIV, subMenuIconParams)
            //サブメニュータイトル
            val subMenuDifference = getSubMenuOpenedAtDifferenceDays(preResultSubMenuParams.openedAt)
            var releaseInfo = "${subMenuDifference}日後公開"
            if (subMenuDifference <= 0) {
                releaseInfo = if (spm.contractDate == "") "月額会員登録で閲覧可能" else ""
                // The first sub-menu row is never marked as needing membership, even without a
                // contract.
                if (index == 0 || isValidMonthly) {
                    releaseInfo = ""
                }
            }
            // Sub-menu titles may hold <br> tags, which become real line breaks here.
            val menuTV = makeText(
                this,
                preResultSubMenuParams.subMenuTitle.replace("<br>", "\n"),
                14f ,
                Color.WHITE
            )
            val subMenuTitleParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // Title and info text are both positioned from idManager.beforeId. Order matters: the
            // info view takes idManager.newId before the BELOW rule reads idManager.beforeId
            // again.
            subMenuTitleParams.addRule(RelativeLayout.RIGHT_OF, idManager.beforeId)
            // Release or membership text is shown only when non-empty and only if the item has no
            // appraisal history.
            if (releaseInfo != "" && !isAppraisalHistoryFound) {
                val subMenuInfoTV = makeText(
                    this,
                    releaseInfo,
                    14f ,
                    Color.RED
                )
                val subMenuInfoParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                subMenuInfoParams.addRule(RelativeLayout.RIGHT_OF, idManager.beforeId)
                subMenuInfoTV.id = idManager.newId
                appraisalSubMenuRL.addView(subMenuInfoTV, subMenuInfoParams)
                subMenuTitleParams.addRule(RelativeLayout.BELOW, idManager.beforeId)
            }
            appraisalSubMenuRL.addView(menuTV, subMenuTitleParams)
            // Each row is a RelativeLayout stretched to full width inside the vertical container.
            appraisalSubMenuContainerLL.addView(appraisalSubMenuRL, appraisalSubMenuParams)
        }
        // サブメニュー生成終了
        val subMenuBackgroundCenterLL = findViewById<LinearLayout>(R.id.additionalUpdateSubMenuBackgroundCenter)
        // The whole sub-menu list is attached once, after all rows are built.
        subMenuBackgroundCenterLL.addView(appraisalSubMenuContainerLL)

		// Falls back to an empty ProfileParams so the name fields can be filled with no profile.
		// The appraisal path shows a dialog instead of using this fallback.
		val profileData = profileDatas.lastOrNull() ?: ProfileParams()

        //氏名、性別表示
		findViewById<TextView>(R.id.lastNameKana).text = profileData.lastNameKana
		findViewById<TextView>(R.id.firstNameKana).text = profileData.firstNameKana
		findViewById<TextView>(R.id.gender).text = profileData.gender
        //相手入力済みの場合のみ、相手の情報を表示
		if (CommonMethods.isInputtedTargetProfile(profileData)) {
			findViewById<TextView>(R.id.targetLastNameKana).text = profileData.targetLastNameKana
			findViewById<TextView>(R.id.targetFirstNameKana).text = profileData.targetFirstNameKana
			findViewById<TextView>(R.id.targetGender).text = profileData.targetGender
		} else {
			findViewById<TextView>(R.id.targetLastNameKana).text = ""
			findViewById<TextView>(R.id.targetFirstNameKana).text = ""
			findViewById<TextView>(R.id.targetGender).text = ""
		}

		/** 鑑定ボタンの押下時の処理(全鑑定、部分鑑定)
		 * @return Unit
		 */
		val touchAppraisalButtonAction = { beforeViewName: String ->
			//プロフィールが登録されているかの判定
			if (profileDatas.size == 0) {
				// With no profile, the current item and a "<beforeViewName> - AdditionalUpdate"
				// marker are saved with index -1 before registration opens. This lets that screen
				// know where the user came from.
				showAlertDialog(this, "プロフィールが登録されていません。", "OKを押すとプロフィール登録画面へ移動します。", "OK") {
					//遷移先のキー値と遷移前画面表すキー値をデータベースへ保存
					realmManager.saveSelectedData(appCode, itemcd, "$beforeViewName - AdditionalUpdate", -1)
					//プロフィール登録画面へ遷移
					presentNextActivity(this, Intent(this, RegisterActivity::class.java), false, "right")
				}
			} else {
				// 二人用メニューの相手の情報を全て入力済みかの判定
				if (!CommonMethods.isInputtedTargetProfile(profileDatas.last()!!) && contentsInfoParams.person == "2") {
					// Blocks two-person content ("2") when the latest profile lacks partner data;
					// one-person content passes even with an empty partner.
					showAlertDialog(
						this,
						"プロフィール情報が不足しています。",
						"このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。",
						"OK"
					) {
						// 遷移先のキー値と遷移前画面表すキー値をデータベースへ保存
						realmManager.saveSelectedData(
							appCode,
							itemcd,
							"$beforeViewName - AdditionalUpdate",
							-1
						)
						// プロフィール登録画面へ遷移
						presentNextActivity(this, Intent(this, RegisterActivity::class.java), false, "right")
					}
				} else {
					// 鑑定
					if (progressBar.visibility != View.VISIBLE) {
						//押下時にぐるぐる表示
						progressBar.visibility = View.VISIBLE
						// 部分鑑定処理
						if (beforeViewName.contains("Partly")) {
                            /** getResult(
                              *   @param appCode アプリコード
                              *   @param contentsInfoParams 画面別のコンテンツの情報
                              *   @param profileData プロフィール情報
                              *   @param() -> Unit 成功した場合のアクション
                              *   @param() -> Unit エラー発生時のアクション
                              * )
                             */
                            getResult(
								appCode,
                                contentsInfoParams,
                                profileData,
                                {
                                    //ぐるぐる非表示
                                    progressBar.visibility = View.INVISIBLE
                                    //送られたbeforeViewNameをそのまま保存
                                    realmManager.saveSelectedData(appCode, itemcd, beforeViewName, -1)
                                    //次のActivityへ遷移
                                    presentNextActivity(this, Intent(this, ResultActivity::class.java), false, "right")
                                },
                                {
                                    //通信エラーダイアログを表示
                                    connectionError(this) {
                                        //ぐるぐる非表示
                                        progressBar.visibility = View.INVISIBLE
                                    }
                                }
                            )
							//全鑑定の処理
						} else {
							/** getResult(
							 *   @param appCode アプリコード
							 *   @param contentsInfoParams 画面別のコンテンツの情報
							 *   @param profileData プロフィール情報
							 *   @param() -> Unit 成功した場合のアクション
							 *   @param() -> Unit エラー発生時のアクション
							 * )
							 */
							getResult(
								appCode,
								contentsInfoParams,
								profileData,
								{
									// 鑑定済み、または無料の場合
									if (isAppraisalHistoryFound || contentsInfoParams.price == "0") {
										//ぐるぐる非表示
										progressBar.visibility = View.INVISIBLE
										// 鑑定済
										realmManager.saveAppraisalHistory(
											appCode,
											itemcd,
											profileDatas.last()!!.id
										)
										//次のActivityへ遷移
										presentNextActivity(
											this,
											Intent(this, ResultActivity::class.java),
											false,
											"right"
										)
										// でないと課金をおこなう
									} else {
										//サブメニューターゲット
										val selectedDataParams = realmManager.selectedData
										// Re-saves the current selection with the existing
										// beforeViewName so the billing success callback in
										// onResume reads this itemcd.
										realmManager.saveSelectedData(appCode,itemcd,selectedDataParams.beforeViewName,-1)
										// 課金アイテムIDを小文字で生成
										var retItemCD = itemcd.toLowerCase()

										// 月額会員の割引価格の場合member.をつける
										if (contentsInfoParams.price.toInt() < contentsInfoParams.oldPrice.toInt() && CommonMethods.isMonthlyContracted(spm)) {
											// Monthly members get a discounted SKU. Example:
											// itemcd "ABC12", price "500", oldPrice "800" with a
											// valid contract gives "member.abc12". Otherwise the
											// SKU is plain "abc12".
											retItemCD = "member.$retItemCD"
										}
										//課金商品を選択させる
										billingManager.startPurchase(this, retItemCD, false)
									}
								}, {
									//通信エラーダイアログを表示
									connectionError(this) {
										// On a network failure the progress bar is hidden only
										// after the error dialog's callback, which re-enables the
										// appraisal buttons.
										progressBar.visibility = View.INVISIBLE
									}
								})
						}
					}
				}
			}
		}

        //月額会員登録ボタンタッチ
		findViewById<ImageButton>(R.id.contractButton).setOnClickListener {
			// Opens membership sign-up. On return, onResume re-checks the contract and can remove
			// this button.
			presentNextActivity(
				this,
				Intent(this, InductionActivity::class.java),
				false,
                "right")
		}

		//全鑑定のボタンタッチ
        findViewById<ImageButton>(R.id.appraisalButton).setOnClickListener {
            val selectedData = realmManager.selectedData
			// touchAppraisalButtonAction ignores taps while progressBar is visible, so a second
			// tap during a pending request does nothing. This name contains no "Partly", so the
			// full-appraisal branch is taken.
			touchAppraisalButtonAction(
				"${selectedData.beforeViewName}AdditionalUpdate")
        }

        //部分鑑定のボタンタッチ
        findViewById<ImageButton>(R.id.partlyAppraisalButton).setOnClickListener {
            val selectedData = realmManager.selectedData
			// The "Partly" substring is what routes touchAppraisalButtonAction into the partial
			// branch. That branch skips history and purchase and goes straight to ResultActivity.
			touchAppraisalButtonAction("${selectedData.beforeViewName}Partly + AdditionalUpdate")
        }

        // プロフィール入力画面へボタンタッチ
		findViewById<ImageButton>(R.id.preResultProfileChangeButton).setOnClickListener {
            val selectedData = realmManager.selectedData
			// Unlike the appraisal flow, this save uses index 0 and the literal "UBK", which
			// equals appCode.
			realmManager.saveSelectedData("UBK", itemcd, "${selectedData.beforeViewName}AdditionalUpdate", 0)
            presentNextActivity(this, Intent(this, RegisterActivity::class.java), true, "right")
        }

		//戻るボタン
		findViewById<Button>(R.id.backButton).setOnClickListener {
            val selectedData = realmManager.selectedData
			// Routing depends on substrings of the stored beforeViewName; any other origin simply
			// closes this screen.
			if (selectedData.beforeViewName.contains("MenuList")) {
				presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
			} else if (selectedData.beforeViewName.contains("TopActivity")) {
				presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
			} else {
				// Falls back to finishing when the origin is neither the menu list nor the top
				// screen.
				finish()
			}
		}

		// トップへ戻るボタン
		findViewById<Button>(R.id.backTopButton).setOnClickListener {
			// Always returns to the top screen, regardless of beforeViewName.
			presentNextActivity(
				this,
				Intent(this, TopActivity::class.java),
				true,
				"right")
		}

		//鑑定済み、または無料のコンテンツの場合
		if (isAppraisalHistoryFound || contentsInfoParams.price == "0") {
            //部分鑑定には必要アイテムではないため、非表示にする
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractDescription2))
            // For appraised or free items the partial-appraisal button and its description are
            // removed, leaving only full appraisal.
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.partlyAppraisalButton))
            //iscontractButtonHidedにtrueに設定されると、ボタン表示が復帰しなくなるのでiscontractButtonHidedがfalseの場合だけ
            if (!iscontractButtonHided) {
                //月額会員登録テキストを削除
                findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractDescription1))
                //月額会員登録ボタンを削除
                findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractButton))
                //hideフラグオン
                iscontractButtonHided = true
            }
        }

        // 月額契約が有効な場合、月額契約ボタンを非表示
        if (isValidMonthly && !iscontractButtonHided) {
            //月額会員登録テキストを削除
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractDescription1))
            //月額会員登録ボタンを削除
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractButton))
            //フラグオン
            iscontractButtonHided = true
        }
    }

    // 端末の戻るボタンの処理
    override fun onBackPressed() {
        //基本処理の実行
        super.onBackPressed()
        // Uses the same routing as the on-screen back button, applied after super.onBackPressed().
        val selectedData = realmManager.selectedData
        if (selectedData.beforeViewName.contains("MenuList")) {
            presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
        } else if (selectedData.beforeViewName.contains("TopActivity")) {
            presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        } else {
            finish()
        }
    }

    /**
     * Runs after onCreate and on every return to this screen, so contract state and the billing
     * setup are refreshed each time.
     */
    override fun onResume() {
        super.onResume()

        // Re-read here because the user may have signed up in InductionActivity while away; the
        // flag keeps the views from being removed twice.
        val isValidMonthly = CommonMethods.isMonthlyContracted(spm)

        //月額契約状態とhideフラグに応じて月額契約ボタンを非表示にする
        if (!iscontractButtonHided && isValidMonthly) {
            //月額会員登録テキストを削除
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractDescription1))
            //月額会員登録ボタンを削除
            findViewById<LinearLayout>(R.id.subRelativeLayout).removeView(findViewById(R.id.contractButton))
            //フラグオン
            iscontractButtonHided = true
        }

        // A fresh BillingManager is created on every resume. Its first callback runs after a
        // successful purchase and the second after a failed or cancelled one.
        billingManager = BillingManager()
        billingManager.initialize(
            this,
            {
                // 課金前に取得されていたselectedDataを取得
                val selectedData = realmManager.selectedData
                // Assumes at least one profile; purchases start only from the branch that required
                // a non-empty profile list.
                val pd = realmManager.profile

                // 鑑定履歴に追加
                realmManager.saveAppraisalHistory(appCode, selectedData.itemcd, pd.last()!!.id)

                // 課金後に結果画面へ遷移
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                presentNextActivity(
                    this,
                    Intent(this, ResultActivity::class.java),
                    true,
                    "right")
                // Finishes after opening ResultActivity so this pre-result screen is not returned
                // to.
                finish()
            },
            {
                //ぐるぐる非表示
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            }
        )
    }

    /**
     * 鑑定結果を取得し、realmに保存する関数
     * @param appCode
     * @param contentsInfoParams コンテンツの情報
     * @param profileParams プロフィールテーブルのレコードのデータ
     * @param successAction 成功した場合のアクション
     * @param errorAction エラー発生時のアクション
     */
    internal fun getResult(
        appCode: String,
        contentsInfoParams: ContentsInfoParams,
        profileParams: ProfileParams,
        successAction: () -> Unit,
        errorAction: () -> Unit
    ) {
        //プレリザルト出力項目の取得
        val recommends = contentsInfoParams.recommends.split("_")

        // コンテンツの鑑定結果を保存
        CommonMethods.saveResult(realmManager, contentsInfoParams, profileParams.id,
            {
                // プレリザルト出力項目のコンテンツ情報を保存
                CommonMethods.saveResult(realmManager, realmManager.getContentsInfo(appCode, recommends[0]), profileParams.id,
                    {
                        // プレリザルトを保存
                        CommonMethods.savePreResult(realmManager, spm, appCode, recommends[0],
                            {
                                // アイコン広告データを保存
                                CommonMethods.saveIconAdData(realmManager,
                                    {
                                        // 一人用コンテンツ
                                        if (contentsInfoParams.person == "1") {
                                            // One-person path. Success is reported only after four
                                            // saves in sequence: main result, result for
                                            // recommends[0], its pre-result, then icon ad data.
                                            // Recommends splits on "_", e.g. "A01_A02" gives
                                            // ["A01", "A02"]. Any failing step calls errorAction
                                            // and stops the chain.
                                            successAction()

                                            // 二人用コンテンツ
                                        } else {
                                            // プレリザルト出力項目のコンテンツ情報を保存
                                            CommonMethods.saveResult(realmManager, realmManager.getContentsInfo(appCode, recommends[1]), profileParams.id,
                                                {
                                                    // プレリザルトを保存
                                                    CommonMethods.savePreResult(realmManager, spm, appCode, recommends[1],
                                                        {
                                                            // Two-person path. After the shared steps it also
                                                            // saves the result and pre-result for recommends[1],
                                                            // so recommends must hold at least two entries.
                                                            successAction()
                                                        },
                                                        {
                                                            //通信エラーダイアログを表示
                                                            errorAction()
                                                        }
                                                    )
                                                },
                                                {
                                                    //通信エラーダイアログを表示
                                                    errorAction()
                                                })
                                        }
                                    },
                                    {
                                        //通信エラーダイアログを表示
                                        errorAction()
                                    })
                            },
                            {
                                //通信エラーダイアログを表示
                                errorAction()
                            }
                        )
                    },
                    {
                        //通信エラーダイアログを表示
                        errorAction()
                    }
                )
            },
            {
                //通信エラーダイアログを表示
                errorAction()
            }
        )
    }
}
