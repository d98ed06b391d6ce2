package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * The motif numbers of a result, "_"-joined.
 */
open class ResultImageParams : RealmObject() {
    var itemcd = ""
    var motifDataMe = ""
    var motifDataYou = ""
}
