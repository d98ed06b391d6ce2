/*
 * Invoking this reports a connection error through the activity five parent levels up, passing a
 * callback that hides that activity's progress bar.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.view.View
import android.widget.ProgressBar
import jp.co.jalralio.getsugakuubuka.fortune.R

class ConnectionErrorHandler(private val parent: SendResultStep): () -> Unit {

    override fun invoke() {
        parent.parent.parent.parent.parent.connectionError(parent.parent.parent.parent.parent) { parent.parent.parent.parent.parent.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE }
    }
}
