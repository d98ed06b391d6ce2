package jp.co.jalralio.getsugakuubuka.fortune.commons

import android.view.View

class MyAnimations {

    /**
     * Fades view from one alpha to another after delay, then runs endAction.
     */
    fun alpha(view: View, from: Float, to: Float, duration: Long, delay: Long, endAction: () -> Unit) {
        view.alpha = from
        view.animate().alpha(to).setDuration(duration).setStartDelay(delay).withEndAction { endAction() }.start()
    }
}
