package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * The menu chosen last and the screen it was chosen from. -1 means no appraisal history entry.
 */
open class SelectedDataParams : RealmObject() {
    var appCode = ""
    var itemcd = ""
    var beforeViewName = ""
    var selectedAppraisalHistoryIndexNumber = -1
}
