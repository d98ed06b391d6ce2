/*
 * Singleton callback whose invoke has no effect, for use wherever a () -> Unit action is required.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

object SubMenuNoopAction : () -> Unit {

    override fun invoke() {
        // 何もすることなくシレっと去る
    }

}
