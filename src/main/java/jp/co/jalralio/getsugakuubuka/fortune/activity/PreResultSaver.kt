/*
 * Invoking this saves a preliminary "UBK" result through CommonMethods.savePreResult, using the
 * second recommended item code reached through the SendResultStep parent chain. The success
 * callback records the selected data, hides the progress bar and opens the next screen. The
 * failure callback reports a connection error and hides the progress bar. The activity five levels
 * up supplies the realm manager, preferences, views and navigation.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods

class PreResultSaver(private val parent: SendResultStep): () -> Unit {

    override fun invoke() {
        // Index 1 needs at least two recommended item codes, or this throws.
        CommonMethods.savePreResult(parent.parent.parent.parent.parent.realmManager, parent.parent.parent.parent.parent.spm, "UBK", parent.parent.recommendItemcds[1], {
            parent.parent.parent.parent.parent.realmManager.saveSelectedData("UBK", parent.parent.parent.parent.itemcd, parent.parent.parent.parent.beforeViewName, -1)
            parent.parent.parent.parent.parent.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            // When there are no stored profiles, the condition is true and then is given
            // RegisterActivity. Whenever then yields null, ResultActivity is opened.
            val intentTo = parent.parent.parent.parent.parent.then(parent.parent.parent.parent.profileDatas.size <= 0, RegisterActivity::class.java)?: ResultActivity::class.java
            parent.parent.parent.parent.parent.presentNextActivity(parent.parent.parent.parent.parent, Intent(parent.parent.parent.parent.parent, intentTo), false, "right")
        }, {
            parent.parent.parent.parent.parent.connectionError(parent.parent.parent.parent.parent) { parent.parent.parent.parent.parent.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE }
        })
    }
}
