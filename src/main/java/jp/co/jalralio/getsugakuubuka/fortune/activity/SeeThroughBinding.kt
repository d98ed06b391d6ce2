package jp.co.jalralio.getsugakuubuka.fortune.activity

import android.widget.ImageView
import io.realm.RealmResults
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams

/**
 * Invoking attaches the see-through image's click handler, which is given this binding for its
 * activity and profile data.
 */
class SeeThroughBinding(val outer: TopActivity, val profileDatas: RealmResults<ProfileParams>): () -> Unit {

    override fun invoke() {
        outer.findViewById<ImageView>( R.id.topSeeThrough).setOnClickListener(SeeThroughClickListener(this))
    }
}
