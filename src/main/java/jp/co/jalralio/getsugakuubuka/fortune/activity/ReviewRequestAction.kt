package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.net.Uri
import jp.co.jalralio.getsugakuubuka.fortune.Prefix

/**
 * The review dialog's "review" button: records the review, opens the store page, then the menu.
 */
class ReviewRequestAction(private val parent: MenuTitleAction) : () -> Unit {

    override fun invoke() {
        parent.activity.spm.isReviewd = true
        parent.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Prefix.packageName)))
        parent.activity.sendPreResult(parent.contentsInfoParams.itemcd, parent.profileDatas)
    }
}
