/*
 * Wraps a Google Play BillingClient for buying subscription or in-app items and for reading
 * subscription history. initialize must run first: it stores the caller's context and callbacks
 * and builds a client whose purchase listener turns each billing-flow result into
 * billingSuccessProcess or billingFailureProcess. startPurchase connects, then calls querySkuList,
 * which calls consumeAsync before storing SKU details, and then launches the purchase screen.
 * Those steps share billingClient, mySkuDetailsList and queryStatus. checkSubscription builds its
 * own client, stores it in the same billingClient field, and saves the newest monthly purchase
 * date through SharedPreferencesManager.
 */
package jp.co.jalralio.getsugakuubuka.fortune.model

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog

/**
 * Google Play Billingのマネージクラス
 */
class BillingManager : AcknowledgePurchaseResponseListener {
    /**
     * Set only by initialize; the lateinit fields below throw if read before initialize runs.
     */
    lateinit var context: Context
    lateinit var billingSuccessProcess: () -> Unit
    lateinit var billingFailureProcess: () -> Unit
    lateinit var billingClient: BillingClient
    /**
     * Filled only by a successful querySkuList; getSkuDetails searches it when startPurchase
     * builds the flow parameters.
     */
    internal var mySkuDetailsList: List<SkuDetails> = mutableListOf()
    /**
     * startPurchase sets Processing, and querySkuList sets Success or Failure. If consuming fails,
     * querySkuList sets nothing, so the value stays Processing and startPurchase treats it as a
     * failure.
     */
    internal var queryStatus: QueryStatus = QueryStatus.Never

    /**
     * 各種の初期化処理のメインメソッド
     * @param context 呼び出し元Activity
     * @param billingSuccessProcess 定期購入が完了した時に実行する処理
     * @param billingFailureProcess 定期購入処理を実行中にエラーが起こった時に実行する処理
     */
    fun initialize(context: Context, billingSuccessProcess: () -> Unit, billingFailureProcess: () -> Unit) {
        this.context = context // 呼び出し元Activityを変数にセット
        this.billingSuccessProcess = billingSuccessProcess
        this.billingFailureProcess = billingFailureProcess
        // This listener receives the outcome of launchBillingFlow, so every purchase started by
        // startPurchase ends in one of the three branches below.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener {billingResult, purchases ->
                if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // The success callback and endConnection run only after the user taps OK on
                    // the dialog.
                    showAlertDialog(
                        context,
                        "すでに定期購読を購入済みです。",
                        "会員モードが有効になります。"
                    ,"OK") {
                        billingSuccessProcess()
                        this.endConnection()
                    }
                } else if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                    // One purchased entry is enough: for purchases [PENDING, PURCHASED] this
                    // becomes true and success runs. A list holding only PENDING leads to
                    // billingFailureProcess.
                    var isPurchased = false
                    for (purchase in purchases) {
                        if (handlePurchase(purchase) == "purchased") {
                            isPurchased = true
                        }
                    }
                    if (isPurchased) {
                        billingSuccessProcess()
                    } else {
                        billingFailureProcess()
                    }
                    // The connection is closed after every outcome, so the next startPurchase has
                    // to connect again.
                    this.endConnection()
                } else {
                    billingFailureProcess()
                    this.endConnection()
                }
            }
            .build()
    }

    /**
     * GooglePlayからの定期購読コンテンツの取得メソッド
     * @param endProcess 定期購読コンテンツの確認処理の後に行う処理
     */
    fun checkSubscription(context: Context, spm: SharedPreferencesManager, isSkipCheckProcess: Boolean,
                          endProcess: () -> Unit) {
        // With the skip flag set, endProcess runs at once and Play is not contacted.
        if(isSkipCheckProcess) { // 有料コンテンツ確認作業を省略処理
            endProcess()
        } else { // 有料コンテンツがあるかどうか確認する作業
            // This replaces the client built by initialize with one whose purchase listener does
            // nothing, so call initialize again before startPurchase if both are used.
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()

            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        // Only subscription purchase history is read here; in-app items are not
                        // read.
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { purchaseResult, purchasesList ->
                            if(purchaseResult.responseCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                                // The search starts at the 1970 origin, so any real purchase time
                                // found later replaces it.
                                var subscriptionDate =
                                    SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.JAPAN).parse("1970-01-01 00:00:00")
                                for (purchase in purchasesList) {
                                    // Only the first SKU of each purchase is checked, and only the
                                    // monthly product id changes the result.
                                    purchase.skus.first().also {
                                        when(it) {
                                            "jp.co.jalralio.getsugakuubuka.fortune.monthly" -> {
                                                // The purchase time is rebuilt by adding whole hours
                                                // since 1970 to the parsed origin, so minutes and
                                                // seconds are dropped. For example, 5.5 hours of
                                                // milliseconds adds 5 hours.
                                                val baseDate: Date =
                                                    SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.JAPAN).parse("1970-01-01 00:00:00")
                                                val baseDateCalendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"),Locale.JAPAN)
                                                baseDateCalendar.time = baseDate
                                                baseDateCalendar.add(Calendar.HOUR,(purchase.purchaseTime / 1000 / 60 / 60).toInt())

                                                // The latest monthly purchase wins, whatever order
                                                // the history arrives in.
                                                if (subscriptionDate.before(baseDateCalendar.time)) {
                                                    subscriptionDate = baseDateCalendar.time
                                                }
                                            }
                                        }
                                    }
                                }
                                val subscriptionDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"),Locale.JAPAN)
                                subscriptionDateCalendar.time = subscriptionDate

                                // If no monthly purchase was found, the date is still near 1970,
                                // so this check fails and no contract date is saved.
                                if(subscriptionDateCalendar.get(Calendar.YEAR) > 2010) {
                                    val year: String = String.format("%04d",subscriptionDateCalendar.get(Calendar.YEAR))
                                    val month: String = String.format("%02d",(subscriptionDateCalendar.get(Calendar.MONTH)+1))
                                    val day: String = String.format("%02d",subscriptionDateCalendar.get(Calendar.DAY_OF_MONTH))
                                    // The saved value has the form yyyy-MM-dd 12:00:00.000+09:00
                                    // with zero-padded parts, so month 3 becomes "03". The time is
                                    // always noon in Tokyo.
                                    spm.setContractDate(year +"-"+ month +"-"+ day +" 12:00:00.000+09:00")
                                }
                            }
                        }
                    }
                    // endProcess runs whatever the setup result is, and it does not wait for the
                    // history callback to finish.
                    endProcess()
                }
                override fun onBillingServiceDisconnected() {
                    endProcess()
                }
            })
        }
    }

    /**
     * 購入画面を表示開始するメインメソッド
     */
    fun startPurchase(activity: Activity, sku: String, isSubscriptionItem: Boolean) {
        // Needs initialize first, because billingClient and the failure callback are lateinit. A
        // disconnect calls no callback.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // Processing is set before the query, so a leftover Success from an earlier
                    // query cannot be read by the check below.
                    queryStatus = QueryStatus.Processing
                    querySkuList(sku, isSubscriptionItem) {
                        if(queryStatus == QueryStatus.Success) {
                            // Can still be null if Play returned details that don't include this
                            // SKU.
                            val skuDetails: SkuDetails? = getSkuDetails(sku)
                            if (skuDetails != null) {
                                val params = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build()
                                billingClient.launchBillingFlow(activity, params)
                            } else {
                                billingFailureProcess()
                            }
                        } else {
                            billingFailureProcess()
                        }
                    }
                } else {
                    billingFailureProcess()
                }
            }
        })
    }

    /**
     * GooglePlayに登録されているSKUを取得し、購入履歴をコンシュームするメソッド
     * @param sku SKUの文字列
     * @param isSubscriptionItem サブスクリプションのSKUかどうか（サブスクならtrue）
     * @param endProcess コンシューム処理後に行う処理
     */
    fun querySkuList(sku: String, isSubscriptionItem: Boolean, endProcess: () -> Unit) {
        // Only the one requested SKU is asked for, and its type follows the subscription flag.
        val skuList = mutableListOf<String>()
        skuList.add(sku)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(if(isSubscriptionItem) SkuType.SUBS else SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            val responseCode = billingResult.responseCode
            if (responseCode == BillingResponseCode.OK) {
                // Outstanding in-app purchases are consumed before the details are stored. If
                // consuming fails, queryStatus and mySkuDetailsList are left as they were.
                consumeAsync(
                    successProcess = {
                        mySkuDetailsList = skuDetailsList!!
                        queryStatus = QueryStatus.Success
                        endProcess()
                    }, failureProcess = {
                        endProcess()
                    }
                )
            } else {
                // A non-OK response, for example when the SKU lookup fails, lets startPurchase
                // report failure through billingFailureProcess.
                queryStatus = QueryStatus.Failure
                endProcess()
            }
        }
    }

    /**
     * skuDetailsListからSkuに一致するSkuDetailsを取り出すメソッド
     */
    internal fun getSkuDetails(sku: String): SkuDetails? {
        // Each entry is checked, so the last entry that matches is returned, or null when none
        // match.
        var retSkuDetails: SkuDetails? = null
        for (skuDetails in mySkuDetailsList) {
            if (skuDetails.sku == sku) {
                retSkuDetails = skuDetails
            }
        }
        return retSkuDetails
    }

    /**
     * googleplayとの接続を解放するメソッド
     */
    fun endConnection() {
        // Closes whichever client checkSubscription or initialize stored last.
        billingClient.endConnection()
    }

    /**
     * 購入確認時の処理
     */
    fun handlePurchase(purchase: Purchase): String {
        // Returns a string code; the initialize listener counts only "purchased" as success.
        val purchasedState: String
        when(purchase.purchaseState) {
            PurchaseState.PENDING -> {
                purchasedState = "pending"
            }
            PurchaseState.PURCHASED -> {
                purchasedState = "purchased"
                // An already acknowledged purchase is not acknowledged again. The result comes
                // back through onAcknowledgePurchaseResponse, since this class is the listener.
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        this
                    )
                }
            }
            // A purchase in this state does not count as bought, so on its own it leads to the
            // failure callback.
            PurchaseState.UNSPECIFIED_STATE ->  {
                purchasedState = "unspecified state"
            }
            else -> {
                // Any other state value also counts as not bought.
                purchasedState = "error"
            }
        }
        return purchasedState
    }

    /**
     * 購入履歴の消費処理
     */
    fun consumeAsync(successProcess: () -> Unit, failureProcess: () -> Unit) {
        // Only in-app purchases are queried, so subscriptions are never consumed here.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(SkuType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(params) { consumeResult, purchaseList ->
            if(consumeResult.responseCode == BillingResponseCode.OK) {
            }
            // The counters are updated from the consume callbacks and read by the wait condition,
            // so they decide when the result callback runs.
            val listCount: Int? = purchaseList?.size
            var endCount = 0
            var errorCount = 0
            // Each in-app purchase is consumed, and each callback adds one to endCount, plus one
            // to errorCount if its result is not OK.
            for (purchase in purchaseList!!) {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.consumeAsync(consumeParams) { consumeResult, _ ->
                    if(consumeResult.responseCode == BillingResponseCode.OK) {
                    } else {
                        errorCount++
                    }
                    endCount++
                }
            }
            // 処理の結果が戻るまで待機して処理を実行
            CommonMethods.wait({ listCount == null || endCount != listCount },
                {
                    // Success needs every consume to return OK. With an empty list, listCount and
                    // endCount are both 0 from the start, so the wait condition is already false.
                    if(errorCount == 0) {
                        successProcess()
                    } else {
                        failureProcess()
                    }
                })
        }
    }

    /**
     * The acknowledgement result is not checked; handlePurchase has already returned "purchased"
     * by the time it arrives.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    }
}
