package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * A menu appraised (or bought) for a profile.
 */
open class AppraisalHistoryParams : RealmObject() {
    var appCode = ""
    var itemcd = ""
    var profileId = 0
}
