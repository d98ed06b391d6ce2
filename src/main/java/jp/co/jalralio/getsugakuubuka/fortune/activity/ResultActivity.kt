/*
 * Builds the fortune result screen from the stored selection. It reads the chosen item and profile
 * through realmManager, fills in the profile fields, picks motif images by item code or person
 * count, then adds one sub-menu row per stored result entry and a title row for each recommended
 * item. Tapping a locked row stores the selection as "ResultToResult" and starts a purchase
 * through billingManager. The success callback registered in onResume records the appraisal
 * history and reopens this screen. The bottom ad and the back navigation both depend on flags and
 * on the stored beforeViewName.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.Locale

import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeIconAd
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.calculationWebViewFitIncreaseWidth
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.loadImage
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeMenuTitle
import jp.co.jalralio.getsugakuubuka.fortune.make.classes.makeSubMenu
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ResultSubMenuParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.SelectedDataParams

/**
 * Uses realmManager, spm, idManager, billingManager, matchParent, wrapContent and
 * presentNextActivity from CustomActivity. The progress bar's visibility doubles as a busy flag:
 * each tap handler proceeds only while it is not VISIBLE, which blocks repeated taps until a
 * callback hides it again.
 */
class ResultActivity : CustomActivity() {
    /**
     * Read once in onCreate. The back handlers read selectedData again instead, because the tap
     * handlers overwrite the stored selection through saveSelectedData.
     */
    private lateinit var selectedDataParams: SelectedDataParams

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // Hands the progress bar to initialize, so the same bar can be shown and hidden by the
        // billing and pre-result callbacks below.
        initialize(findViewById(R.id.progressBar))

        selectedDataParams = this.realmManager.selectedData
        val itemcd  = selectedDataParams.itemcd
        val appCode = selectedDataParams.appCode
        // Trial mode means the previous screen name contains "Partly". It suppresses the
        // recommended sub-menu previews, keeps the bottom banner eligible and is passed on to
        // makeSubMenu.
        val isTrial = selectedDataParams.beforeViewName.contains("Partly")

        //タイトル項目作成
        val contentsInfoParams = this.realmManager.getContentsInfo(selectedDataParams.appCode, selectedDataParams.itemcd)
        // Title row sized to the display width. The trailing zeros and empty lambda mean it has no
        // extra offset and no tap action.
        this.findViewById<RelativeLayout>(R.id.titleRelativeLayout).addView(
            makeMenuTitle(this.spm, this, this.idManager, contentsInfoParams, Prefix.displaySize.x, true, true, true, 0, 0, {}))

        //鑑定プロフィール
        var profileParams = this.realmManager.lastProfile
        // An index above -1 selects a history entry, whose profileId replaces the last profile.
        // The !! throws if no profile is stored under that id.
        if(this.selectedDataParams.selectedAppraisalHistoryIndexNumber > -1) {
            val appraisalHistoryParams = this.realmManager.getAppraisalHistory(this.selectedDataParams.selectedAppraisalHistoryIndexNumber)
            profileParams = this.realmManager.getProfile(appraisalHistoryParams.profileId)!!
        }

        this.findViewById<TextView>(R.id.lastNameKana).text       = profileParams.lastNameKana
        this.findViewById<TextView>(R.id.firstNameKana).text      = profileParams.firstNameKana
        this.findViewById<TextView>(R.id.gender).text             = profileParams.gender
        // The partner fields are filled only when a target profile was entered; otherwise they
        // keep their layout defaults.
        if(CommonMethods.isInputtedTargetProfile(profileParams)) {
            this.findViewById<TextView>(R.id.targetLastNameKana).text  = profileParams.targetLastNameKana
            this.findViewById<TextView>(R.id.targetFirstNameKana).text = profileParams.targetFirstNameKana
            this.findViewById<TextView>(R.id.targetGender).text        = profileParams.targetGender
        }

        //モチーフ画像
        val resultImageDatas = this.realmManager.getResultImage(itemcd)
        // Images are set only when the last image entry is non-null. The item-code branches are
        // tested first, so those six codes take precedence over the person-count check.
        if(resultImageDatas.last() != null) {
            // For this code the image name is a fixed prefix plus the last sub-menu entry's cardId
            // as an integer. For example, cardId "07" becomes 7, giving "res_type2_01207". Leading
            // zeros are therefore dropped.
            if(contentsInfoParams.itemcd == "PG009200") {
                val resultSubmenuParams = this.realmManager.getResultSubMenu(contentsInfoParams.itemcd).last()
                val cardId = resultSubmenuParams.cardId
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_3), "res_type2_0120${cardId.toInt()}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
                // Removes the partner profile block, so only the user's profile shows for this
                // layout.
                this.findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(this.findViewById(R.id.profileTargetLinearLayout))
            }else if(contentsInfoParams.itemcd == "PG009300") {
                // Same cardId scheme as the branch above, with a different prefix and the same
                // single-profile layout.
                val resultSubmenuParams = this.realmManager.getResultSubMenu(contentsInfoParams.itemcd).last()
                val cardId = resultSubmenuParams.cardId
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_3), "res_type2_0130${cardId.toInt()}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
                this.findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(this.findViewById(R.id.profileTargetLinearLayout))
            }else if(contentsInfoParams.itemcd == "PG009400") {
                // Same cardId scheme with another prefix; the partner block is again removed.
                val resultSubmenuParams = this.realmManager.getResultSubMenu(contentsInfoParams.itemcd).last()
                val cardId = resultSubmenuParams.cardId
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_3), "res_type2_0520${cardId.toInt()}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
                this.findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(this.findViewById(R.id.profileTargetLinearLayout))
            }else if(contentsInfoParams.itemcd == "PG009500") {
                val resultSubmenuParams = this.realmManager.getResultSubMenu(contentsInfoParams.itemcd).last()
                val cardId = resultSubmenuParams.cardId
                // Uses the second motif column (motif2_3) and keeps the partner profile block. It
                // also hides motif_title_5 rather than motif_title_6.
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_3), "res_type2_0720${cardId.toInt()}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
            }else if(contentsInfoParams.itemcd == "PG009600") {
                // Same layout as the previous branch, with its own image prefix.
                val resultSubmenuParams = this.realmManager.getResultSubMenu(contentsInfoParams.itemcd).last()
                val cardId = resultSubmenuParams.cardId
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_3), "res_type2_0910${cardId.toInt()}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
            }else if(contentsInfoParams.itemcd == "PG009700") {
                // Same layout as the previous two branches, with its own image prefix.
                val resultSubmenuParams = this.realmManager.getResultSubMenu(contentsInfoParams.itemcd).last()
                val cardId = resultSubmenuParams.cardId
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_3), "res_type2_1510${cardId.toInt()}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
            }else if(contentsInfoParams.person == "1") { //一人
                // motifDataMe must hold at least two numeric parts joined by "_". Otherwise the
                // index or toInt throws.
                val motifDataMe = resultImageDatas[0]!!.motifDataMe.split( "_")
                val motifDataMe1 = motifDataMe[0]
                val motifDataMe2 = motifDataMe[1]
                // Worked example: motifDataMe "3_12" gives "res_type1_0103" here and
                // "res_type10_112" on the next line. The second image is loaded but hidden just
                // after.
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_1), "res_type1_0${motifDataMe1.toInt() + 100}")
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_2), "res_type10_${motifDataMe2.toInt() + 100}")
                this.findViewById<ImageView>(R.id.motif1_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                // A single-person result has no partner, so the partner profile block is removed.
                this.findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(this.findViewById(R.id.profileTargetLinearLayout))
            }else if(contentsInfoParams.itemcd == "PG007200") {
                val motifDataMe  = resultImageDatas[0]!!.motifDataMe.split( "_")
                val motifDataYou = resultImageDatas[0]!!.motifDataYou.split("_")
                val motifDataMe1  = motifDataMe[0]
                val motifDataYou1 = motifDataYou[0]
                val motifDataYou2 = motifDataYou[1]
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_1), "res_type1_0${motifDataMe1.toInt()  + 100}")
                // Worked example: motifDataYou "4_2" gives "res_type1_0304" here and
                // "res_type20_102" below. The user's number gets 100 added, the partner's 300.
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_1), "res_type1_0${motifDataYou1.toInt() + 300}")
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_2), "res_type20_${motifDataYou2.toInt() + 100}")
                this.findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif1_1).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif2_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
            }else { //二人
                // Two-person default: both motifDataMe and motifDataYou are split on "_". The
                // partner string needs two parts, while only the first part of the user's is read.
                val motifDataMe  = resultImageDatas[0]!!.motifDataMe.split( "_")
                val motifDataYou = resultImageDatas[0]!!.motifDataYou.split("_")
                val motifDataMe1  = motifDataMe[0]
                val motifDataYou1 = motifDataYou[0]
                val motifDataYou2 = motifDataYou[1]
                loadImage(this, this.findViewById<ImageView>(R.id.motif1_1), "res_type1_0${motifDataMe1.toInt()  + 100}")
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_1), "res_type1_0${motifDataYou1.toInt() + 300}")
                loadImage(this, this.findViewById<ImageView>(R.id.motif2_2), "res_type20_${motifDataYou2.toInt() + 100}")
                // motif1_1 and motif2_1 stay visible, while motif2_2 is loaded but hidden.
                this.findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif2_2).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                this.findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
            }
        }

        // These three flags drive the guide text on every row. isPurchased checks the appraisal
        // history for this item and the shown profile's id.
        val isMonthlyContracted = CommonMethods.isMonthlyContracted(spm)
        val isAdditionalUpdateMenu = contentsInfoParams.flags.contains("hot")
        val isPurchased = this.realmManager.getAppraisalHistoryFound("UBK", contentsInfoParams.itemcd, profileParams.id)

        //プレ結果データ取得
        val preResultDatas  = this.realmManager.getPreResult(itemcd)
        //項目作成
        val resultSubMenuDatas = this.realmManager.getResultSubMenu(itemcd)
        // preResultDatas is indexed with the same i as the sub-menu list. It must therefore be at
        // least as long and in matching order, or the !! below throws.
        for(i in 0 until resultSubMenuDatas.size){
            //項目作成
            val relativeLayout = RelativeLayout(this, null)
            relativeLayout.layoutParams = RelativeLayout.LayoutParams(this.matchParent, this.wrapContent)

            //プレ結果
            val resultSubMenuParams = resultSubMenuDatas[i]!!
            val preResultParams = preResultDatas[i]!!

            //レイアウト設定
            val rsParams = ResultSubMenuParams()
            rsParams.id               = resultSubMenuParams.id
            rsParams.itemcd           = resultSubMenuParams.itemcd
            rsParams.title            = resultSubMenuParams.title
            rsParams.body             = resultSubMenuParams.body
            rsParams.cardId           = resultSubMenuParams.cardId
            rsParams.imageUrl         = resultSubMenuParams.imageUrl
            rsParams.imageMarginLeft  = resultSubMenuParams.imageMarginLeft
            rsParams.imageMarginTop   = resultSubMenuParams.imageMarginTop
            rsParams.imageMode        = resultSubMenuParams.imageMode
            rsParams.imageWidth       = resultSubMenuParams.imageWidth
            rsParams.imageHeight      = resultSubMenuParams.imageHeight

            //おすすめの開放日
            var guideText = ""
            if(isAdditionalUpdateMenu){
                var openedAtDifferenceDays = -1
                //未購入時は公開までの日数を取得
                if(isAdditionalUpdateMenu && !isPurchased){
                    openedAtDifferenceDays = this.getSubMenuOpenedAtDifferenceDays(preResultParams.openedAt)
                }
                //表示
                guideText = "${openedAtDifferenceDays}日後公開"
                if(openedAtDifferenceDays <= 0){
                    guideText = if(isMonthlyContracted) "" else "月額会員登録で閲覧可能"
                }
                // A row with id 0, the first row, and any row of a purchased item never show a
                // guide text.
                if(resultSubMenuParams.id == 0 || isPurchased) guideText = ""
                if(i == 0) guideText = ""
                // A row showing a guide text has its body hidden, so its content stays unreadable
                // until it is opened.
                if(guideText != "") rsParams.body = ""
            }

            // The tap callback stores the selection as "ResultToResult" with index -1 before
            // starting the purchase. The onResume success callback and the back handlers then read
            // that value.
            val subMenu = makeSubMenu(this, this.spm, this.idManager, contentsInfoParams, preResultParams, rsParams, guideText, isAdditionalUpdateMenu, isTrial, false, {
                if(this.findViewById<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE) {
                    this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    this.realmManager.saveSelectedData(appCode, itemcd, "ResultToResult", -1)

                    //月額会員優待
                    var purchaseId = itemcd.lowercase(Locale.getDefault())
                    if(contentsInfoParams.flags.contains("recommend")){
                        if(contentsInfoParams.price.toInt() < contentsInfoParams.oldPrice.toInt() && isMonthlyContracted){
                            purchaseId = "member.$purchaseId"
                        }
                    }

                    this.billingManager.startPurchase(this, purchaseId, false)
                }
            })
            // Gives each sub-menu a fresh view id from idManager.
            subMenu.id = this.idManager.getNewId()
            relativeLayout.addView(subMenu)
            this.findViewById<LinearLayout>(R.id.subMenuLinearLayout).addView(relativeLayout)
        }

        //おすすめ項目作成
        val recommendItemcds = contentsInfoParams.recommends.split("_")
        for(i in recommendItemcds.indices) {
            // One handler is shared by the title row and the preview row of each recommendation.
            // On success it stores the selection as "ResultRecommend" and opens PreResultActivity.
            // Both the success and failure callbacks hide the progress bar again.
            val savePreResult = {
                if(findViewById<ProgressBar>(R.id.progressBar).visibility != View.VISIBLE) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    CommonMethods.savePreResult(this.realmManager, this.spm, "UBK", recommendItemcds[i], {
                        this.realmManager.saveSelectedData("UBK", recommendItemcds[i], "ResultRecommend", -1)
                        this.presentNextActivity(this, Intent(this, PreResultActivity::class.java), false, "right")
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    }, {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    })
                }
            }
            // Each recommendation's contents info is looked up under the current appCode, while
            // the handler above saves its selection under "UBK".
            val recommendContentsInfoParams = this.realmManager.getContentsInfo(appCode, recommendItemcds[i])
            this.findViewById<LinearLayout>(R.id.recommendLinearLayout).addView(makeMenuTitle(this.spm, this, this.idManager, recommendContentsInfoParams, Prefix.displaySize.x, true, false, false, 0, 0, {
                savePreResult()
            }))
            // Only the first two recommendations get a preview, and none get one in trial mode.
            if (i < 2 && !isTrial) { //先頭2件のみ、部分表示時は表示しない
                val recommendSubMenuDatas = this.realmManager.getResultSubMenu(recommendItemcds[i])
                val recommendPreResultDatas = this.realmManager.getPreResult(recommendItemcds[i])

                // Shows the second sub-menu and pre-result, so only when each list holds at least
                // two entries.
                if(recommendSubMenuDatas.size > 1 && recommendPreResultDatas.size > 1){
                    val params = recommendPreResultDatas[1]!!
                    val recommendSubMenuParams = recommendSubMenuDatas[1]!!

                    // Passes the stored entry itself, with empty guide text and fixed flags, so no
                    // guide text logic applies to previews.
                    val recommendSubMenu = makeSubMenu(this, this.spm, this.idManager, recommendContentsInfoParams, params, recommendSubMenuParams, "", false, true, true, {
                        savePreResult()
                    })
                    this.findViewById<LinearLayout>(R.id.recommendLinearLayout).addView(recommendSubMenu)
                }
            }
        }

        //アイコン広告設定
        val iconAdView = makeIconAd(this.idManager, this.realmManager, this)
        // Adds 100 pixels of bottom padding below the icon ad.
        iconAdView.setPadding(0, 0, 0, 100)
        this.findViewById<RelativeLayout>(R.id.iconAdRelativeLayout).addView(iconAdView)

        //広告バナー表示(画面下)
        //部分表示or無料以外は広告バナー非表示
        if(!isTrial && contentsInfoParams.price != "0"){
            // Paid content outside trial never shows the banner, so both the ad WebView and its
            // spacer view are removed.
            this.findViewById<RelativeLayout>(R.id.subRelativeLayout).removeView(this.findViewById(R.id.bottomMarginView))
            this.findViewById<RelativeLayout>(R.id.mainRelativeLayout).removeView(this.findViewById(R.id.advertising3))
        }else if(!this.spm.showAdFlag.equals("1")) {
            // Likewise removed when the stored ad flag is anything other than "1".
            this.findViewById<RelativeLayout>(R.id.subRelativeLayout).removeView(this.findViewById(R.id.bottomMarginView))
            this.findViewById<RelativeLayout>(R.id.mainRelativeLayout).removeView(this.findViewById(R.id.advertising3))
        }else{
            // The mixed-content setting exists only from Lollipop on. Here it blocks insecure
            // subresources in the ad page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val webSettings: WebSettings = this.findViewById<WebView>(R.id.advertising3).settings
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            val webSettings: WebSettings = this.findViewById<WebView>(R.id.advertising3).settings
            // JavaScript is enabled for the ad page loaded below.
            webSettings.javaScriptEnabled = true

            val advertisingLayout = this.findViewById<WebView>(R.id.advertising3).layoutParams as RelativeLayout.LayoutParams
            val bottomMarginLayout = this.findViewById<View>(R.id.bottomMarginView).layoutParams as RelativeLayout.LayoutParams

            advertisingLayout.width = this.matchParent
            // The height is the y of the Point computed for a 640x96 base size, while the width
            // fills the parent.
            advertisingLayout.height = calculationWebViewFitIncreaseWidth(this, 1F, Point(640, 96)).y

            this.findViewById<WebView>(R.id.advertising3).layoutParams = advertisingLayout
            this.findViewById<WebView>(R.id.advertising3).loadUrl(Prefix.advertisingUrl(3))
            // The bottom spacer is given the banner's height, reserving the same space at the
            // bottom of the content.
            bottomMarginLayout.height = advertisingLayout.height
        }

        // The first matching substring wins, so the branch order decides the target.
        // "ResultRecommend" and "ResultToResult" both lead to TopActivity. Unlike onBackPressed, a
        // name containing "Additional" falls through to finish().
        findViewById<Button>(R.id.backButton).setOnClickListener {
            val sdp = this.realmManager.selectedData
            if(sdp.beforeViewName.contains("MenuList")){
                this.presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
            }else if(sdp.beforeViewName.contains("TopActivity")){
                this.presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
            }else if(sdp.beforeViewName.contains("ResultRecommend")){
                this.presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
            }else if(sdp.beforeViewName.contains("activity.TopActivity")){
                this.presentNextActivity(this, Intent(this, AdditionalUpdateActivity::class.java), false, "right")
            }else if(sdp.beforeViewName.contains("ResultToResult")){
                this.presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
            }else{
                finish()
            }
        }
        // Differs from the back button only by passing true to presentNextActivity.
        findViewById<Button>(R.id.backTopButton).setOnClickListener {
            this.presentNextActivity(this, Intent(this, TopActivity::class.java), true, "right")
        }
    }

    /**
     * Calls super first, then maps the stored beforeViewName the same way as the back button. It
     * adds an "Additional" case that opens AdditionalUpdateActivity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val sdp = this.realmManager.selectedData
        if(sdp.beforeViewName.contains("MenuList")){
            this.presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
        }else if(sdp.beforeViewName.contains("TopActivity")){
            this.presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        }else if(sdp.beforeViewName.contains("ResultRecommend")){
            this.presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        }else if(sdp.beforeViewName.contains("activity.TopActivity")){
            this.presentNextActivity(this, Intent(this, AdditionalUpdateActivity::class.java), false, "right")
        }else if(sdp.beforeViewName.contains("Additional")){
            this.presentNextActivity(this, Intent(this, AdditionalUpdateActivity::class.java), false, "right")
        }else if(sdp.beforeViewName.contains("ResultToResult")){
            this.presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        }else{
            finish()
        }
    }

    /**
     * Runs on every resume, so the purchase callbacks are in place before any row is tapped. On
     * success, it hides the progress bar and records the appraisal history for the stored item and
     * the last profile. It then reopens ResultActivity and finishes this one, rebuilding the rows
     * with isPurchased now true. On failure it only hides the progress bar.
     */
    override fun onResume() {
        super.onResume()
        this.billingManager.initialize(this, {
            findViewById<ProgressBar>(R.id.progressBar).visibility  = View.INVISIBLE
            val sdp = this.realmManager.selectedData
            val pd = this.realmManager.profile
            // Uses the last stored profile's id, not the one shown on screen when a history entry
            // was selected. The !! throws if the profile list ends with null.
            this.realmManager.saveAppraisalHistory("UBK", sdp.itemcd, pd.last()!!.id)
            this.presentNextActivity(this, Intent(this, ResultActivity::class.java), true, "right")
            finish()
        }, {
            findViewById<ProgressBar>(R.id.progressBar).visibility  = View.INVISIBLE
        })
    }
}
