package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * One icon ad with its image.
 */
open class IconAdParams : RealmObject() {
    var projectName = ""
    var name = ""
    var packageName = ""
    var image = ByteArray(0)
}
