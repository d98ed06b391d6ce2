package jp.co.jalralio.getsugakuubuka.fortune.model.realm

import io.realm.RealmObject

/**
 * One menu of the catalogue. price and oldPrice are numeric text; recommends holds "_"-joined item codes.
 */
open class ContentsInfoParams : RealmObject() {
    var appCode = ""
    var itemcd = ""
    var title = ""
    var caption = ""
    var price = "0"
    var oldPrice = "0"
    var person = "1"
    var recommends = ""
    var flags = ""
    var category = ""
    var openedAt = ""
    var orderNum = 0
}
