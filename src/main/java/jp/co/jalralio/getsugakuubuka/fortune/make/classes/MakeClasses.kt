/*
 * Builds views in code for the menu screens: title rows, result blocks, the icon ad strip, and
 * image and size helpers. Views that others are placed against get ids from IdManager. Prices come
 * from priceText, which picks the member or regular price according to the monthly contract. The
 * make functions return views that aren't attached yet; the caller adds them to its layout.
 */
package jp.co.jalralio.getsugakuubuka.fortune.make.classes

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.jalralio.getsugakuubuka.fortune.Prefix
import jp.co.jalralio.getsugakuubuka.fortune.R
import jp.co.jalralio.getsugakuubuka.fortune.commons.CommonMethods
import jp.co.jalralio.getsugakuubuka.fortune.commons.getColor
import jp.co.jalralio.getsugakuubuka.fortune.model.IdManager
import jp.co.jalralio.getsugakuubuka.fortune.model.RealmManager
import jp.co.jalralio.getsugakuubuka.fortune.model.SharedPreferencesManager
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.PreResultParams
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ResultSubMenuParams

private const val wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT

// 月額会員には会員価格、それ以外には通常価格
private fun priceText(spm: SharedPreferencesManager, contentsInfoParams: ContentsInfoParams): String {
    // Members see price; everyone else sees oldPrice.
    val price = if (CommonMethods.isMonthlyContracted(spm)) contentsInfoParams.price else contentsInfoParams.oldPrice
    // Prices are strings. Exactly "0" shows as 無料, and any other value gets 円 appended, so "500"
    // becomes 500円.
    return if (price == "0") "無料" else price + "円"
}

/**
 * A menu's title line, width wide, with its price when isShowPrice; a tap runs action.
 */
fun makeMenuTitle(spm: SharedPreferencesManager, context: Context, idManager: IdManager, contentsInfoParams: ContentsInfoParams,
                  width: Int, isShowPrice: Boolean, isAppraised: Boolean, isHeader: Boolean, marginLeft: Int, marginTop: Int,
                  action: () -> Unit): RelativeLayout {
    val menuTitle = RelativeLayout(context)
    // width is in pixels, and TopActivity passes the display width. MarginLayoutParams carries the
    // left and top margins.
    menuTitle.layoutParams = ViewGroup.MarginLayoutParams(width, wrapContent).also { it.setMargins(marginLeft, marginTop, 0, 0) }
    // Padding is in pixels, not dp.
    menuTitle.setPadding(16, 16, 16, 16)
    // Without isShowPrice the price view still exists, empty, because the title is anchored to it.
    val price = makeText(context, if (isShowPrice) priceText(spm, contentsInfoParams) else "", 14f, getColor(context, R.color.colorAccent))
    // The id must be set before the title's LEFT_OF rule refers to it.
    price.id = idManager.newId
    (price.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    // LEFT_OF the price keeps a long title from running under the price. Headers use 20sp and
    // other rows 16sp.
    val title = makeText(context, contentsInfoParams.title + (if (isAppraised) "（鑑定済み）" else ""), if (isHeader) 20f else 16f,
        Color.WHITE, Point(wrapContent, wrapContent), price.id, RelativeLayout.LEFT_OF)
    title.id = idManager.newId
    menuTitle.addView(title)
    menuTitle.addView(price)
    menuTitle.setOnClickListener { action() }
    return menuTitle
}

/**
 * A TextView whose layoutParams are RelativeLayout.LayoutParams of size, placed by rule against
 * anchorId.
 */
fun makeText(context: Context, text: String, textSize: Float, color: Int, size: Point = Point(wrapContent, wrapContent),
             anchorId: Int = 0, rule: Int = 0): TextView {
    val textView = TextView(context)
    textView.text = text
    textView.textSize = textSize
    textView.setTextColor(color)
    // With the defaults, rule 0 (LEFT_OF) and anchorId 0, the rule stays unset, so a text made
    // without placement has no constraint.
    textView.layoutParams = RelativeLayout.LayoutParams(size.x, size.y).also { it.addRule(rule, anchorId) }
    return textView
}

/**
 * One block of a result: the sub-menu title, guideText in red, and the body. An empty body, or in
 * a trial a block past Prefix.partlyMaxIndexNumber, is locked: its button runs action.
 */
fun makeSubMenu(context: Context, spm: SharedPreferencesManager, idManager: IdManager, contentsInfoParams: ContentsInfoParams,
                preResult: PreResultParams, resultSubMenuParams: ResultSubMenuParams, guideText: String,
                isAdditionalUpdate: Boolean, isTrial: Boolean, isRecommend: Boolean, action: () -> Unit): View {
    val subMenu = LinearLayout(context)
    subMenu.orientation = LinearLayout.VERTICAL
    subMenu.setPadding(16, 16, 16, 16)
    // Each <br> in the title becomes a line break.
    val title = makeText(context, preResult.subMenuTitle.replace("<br>", "\n"), 16f, getColor(context, R.color.preResultTextColor))
    if (isAdditionalUpdate) {
        // For additional-update menus, an icon is drawn to the left of the title.
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.top_additional_update_sub_menu_icon, 0, 0, 0)
    }
    subMenu.addView(title)
    // An empty guideText adds no view.
    if (guideText != "") {
        subMenu.addView(makeText(context, guideText, 14f, Color.RED))
    }
    // && binds before ||, so a block is locked when its body is empty, or when it is a trial and
    // its id is above Prefix.partlyMaxIndexNumber. With a limit of 2, trial blocks 1 and 2 show
    // and block 3 is locked.
    val isLocked = resultSubMenuParams.body == "" || isTrial && resultSubMenuParams.id > Prefix.partlyMaxIndexNumber
    if (!isLocked) {
        subMenu.addView(makeText(context, resultSubMenuParams.body, 14f, Color.WHITE))
    }
    // Recommend blocks get a button even when unlocked, labelled to open that reading. Locked
    // blocks show the price instead.
    if (isLocked || isRecommend) {
        val button = Button(context)
        button.id = idManager.newId
        button.text = if (isRecommend) "この鑑定を見る" else "続きを鑑定する（" + priceText(spm, contentsInfoParams) + "）"
        button.setOnClickListener { action() }
        subMenu.addView(button)
    }
    return subMenu
}

/**
 * The stored icon ads side by side; a tap opens the app's store page.
 */
fun makeIconAd(idManager: IdManager, realmManager: RealmManager, context: Context): HorizontalScrollView {
    val iconAds = LinearLayout(context)
    for (iconAdParams in realmManager.iconAds) {
        val iconAd = LinearLayout(context)
        iconAd.orientation = LinearLayout.VERTICAL
        iconAd.setPadding(8, 8, 8, 8)
        val icon = ImageView(context)
        icon.id = idManager.newId
        // image holds the raw bytes that saveIconAdData downloaded. Bytes that don't decode give a
        // null bitmap, which leaves the icon empty.
        icon.setImageBitmap(BitmapFactory.decodeByteArray(iconAdParams.image, 0, iconAdParams.image.size))
        // The icon is 120 by 120 pixels.
        iconAd.addView(icon, LinearLayout.LayoutParams(120, 120))
        iconAd.addView(makeText(context, iconAdParams.name, 10f, Color.WHITE))
        iconAd.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + iconAdParams.packageName)))
        }
        iconAds.addView(iconAd)
    }
    val scrollView = HorizontalScrollView(context)
    scrollView.addView(iconAds)
    return scrollView
}

// drawableを名前から読み込む
fun loadImage(context: Context, imageView: ImageView, name: String) {
    // An unknown name gives id 0 from getIdentifier.
    imageView.setImageResource(context.resources.getIdentifier(name, "drawable", context.packageName))
}

/**
 * size (width, height) scaled to the screen width times scale, keeping its proportions.
 */
fun calculationWebViewFitIncreaseWidth(context: Context, scale: Float, size: Point): Point {
    // scale is a fraction of the screen width in pixels.
    val width = (context.resources.displayMetrics.widthPixels * scale).toInt()
    // The height keeps the aspect ratio using integer division: width 1080 with size 640×360 gives
    // 1080*360/640 = 607. size.x must be non-zero.
    return Point(width, width * size.y / size.x)
}
