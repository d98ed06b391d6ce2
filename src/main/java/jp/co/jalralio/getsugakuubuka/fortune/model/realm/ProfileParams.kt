package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * A registered profile: the user's and the partner's names and gender.
 */
open class ProfileParams : RealmObject() {
    var id = 0
    var lastNameKana = ""
    var firstNameKana = ""
    var gender = ""
    var targetLastNameKana = ""
    var targetFirstNameKana = ""
    var targetGender = ""
}
