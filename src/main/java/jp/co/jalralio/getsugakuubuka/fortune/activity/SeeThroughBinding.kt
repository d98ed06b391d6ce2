/*
 * Invoking this attaches a click listener to the see-through image and passes this binding to it,
 * so the listener can read the public activity and profile results.
 */
package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.widget.ImageView
import io.realm.RealmResults
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams

class SeeThroughBinding(val parent: TopActivity, val profileDatas: RealmResults<ProfileParams>): () -> Unit {

    override fun invoke() {
        parent.findViewById<ImageView>( R.id.topSeeThrough).setOnClickListener(SeeThroughClickListener(this))
    }
}
