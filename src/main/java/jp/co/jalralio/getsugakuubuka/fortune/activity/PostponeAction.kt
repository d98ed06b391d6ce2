package jp.co.jalralio.getsugakuubuka.fortune.activity

/**
 * The review dialog's "later" button: goes on to the menu.
 */
class PostponeAction(private val parent: MenuTitleAction) : () -> Unit {

    override fun invoke() {
        parent.activity.sendPreResult(parent.contentsInfoParams.itemcd, parent.profileDatas)
    }
}
