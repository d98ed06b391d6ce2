package jp.co.jalralio.getsugakuubuka.fortune.activity

import io.realm.RealmResults
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams

/*
 * TopActivity.sendResult's steps, each holding the one before it: the item's result and
 * pre-result (ResultActivity shows both), then the result and pre-result of recommends[0], then
 * the result of recommends[1], then PreResultSaver.
 * Any failure ends in ConnectionErrorHandler.
 */

/** What sendResult was asked for. */
class SendResultRequest(val parent: TopActivity, val itemcd: String, val profileDatas: RealmResults<*>, val beforeViewName: String) {
    val profileId: Int
        get() = (profileDatas.lastOrNull() as ProfileParams?)?.id ?: 0
}

/** Saves the item's result and pre-result. */
class ItemResultStep(val parent: SendResultRequest) : () -> Unit {

    override fun invoke() {
        val activity = parent.parent
        val contentsInfoParams = activity.realmManager.getContentsInfo("UBK", parent.itemcd)
        val next = RecommendResultStep(this, contentsInfoParams.recommends.split("_"))
        val error = ConnectionErrorHandler(SendResultStep(next))
        CommonMethods.saveResult(activity.realmManager, contentsInfoParams, parent.profileId, {
            CommonMethods.savePreResult(activity.realmManager, activity.spm, "UBK", parent.itemcd, next, error)
        }, error)
    }
}

/** Saves the result and the pre-result of recommends[0]. */
class RecommendResultStep(val parent: ItemResultStep, val recommendItemcds: List<String>) : () -> Unit {

    override fun invoke() {
        val activity = parent.parent.parent
        val next = SendResultStep(this)
        val error = ConnectionErrorHandler(next)
        CommonMethods.saveResult(activity.realmManager, activity.realmManager.getContentsInfo("UBK", recommendItemcds[0]), parent.parent.profileId, {
            CommonMethods.savePreResult(activity.realmManager, activity.spm, "UBK", recommendItemcds[0], next, error)
        }, error)
    }
}

/** Saves the result of recommends[1], then hands on to PreResultSaver. */
class SendResultStep(val parent: RecommendResultStep) : () -> Unit {

    override fun invoke() {
        val activity = parent.parent.parent.parent
        CommonMethods.saveResult(activity.realmManager, activity.realmManager.getContentsInfo("UBK", parent.recommendItemcds[1]),
            parent.parent.parent.profileId, PreResultSaver(this), ConnectionErrorHandler(this))
    }
}
