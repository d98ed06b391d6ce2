/*
 * Realm record of one result block for an itemcd: numeric id, title, body, card and image
 * placement, the latter kept as text.
 */
package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * One block of a menu's result.
 */
open class ResultSubMenuParams : RealmObject() {
    var id = 0
    var itemcd = ""
    var title = ""
    var body = ""
    var cardId = "0"
    var imageUrl = ""
    var imageMarginLeft = ""
    var imageMarginTop = ""
    var imageMode = ""
    var imageWidth = ""
    var imageHeight = ""
}
