package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * One sub-menu title shown before the appraisal, and the day it opens.
 */
open class PreResultParams : RealmObject() {
    var itemcd = ""
    var subMenuTitle = ""
    var openedAt = ""
}
