/*
 * Callback that either sends the menu item to sendPreResult on the activity or first asks for a
 * review. Items whose flags contain "standard" get the review dialog until activity.spm.isReviewd
 * is set, and this action is passed on to the dialog's button handlers.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import io.realm.RealmResults

import jp.co.jalralio.getsugakuubuka.fortune.commons.showAlertDialog
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams

class MenuTitleAction(val activity: TopActivity, val contentsInfoParams: ContentsInfoParams, val profileDatas: RealmResults<*>) : () -> Unit {

    override fun invoke() {



        // The match is case-sensitive, so "Standard" takes the direct path.
        if (contentsInfoParams.flags.contains("standard", false)) {

            if (!activity.spm.isReviewd) {

                showAlertDialog(activity, "レビューのお願い", "いつもご利用いただき誠にありがとうございます。\nよろしければレビューにご協力いただけないでしょうか。\n先生の励みになりますので是非よろしくお願いいたします。", "レビューする", "後にする", ReviewRequestAction(this), PostponeAction(this))

            } else {

                activity.sendPreResult(contentsInfoParams.itemcd, profileDatas )

            }

        } else {

            activity.sendPreResult(contentsInfoParams.itemcd, profileDatas )

        }

    }

}
