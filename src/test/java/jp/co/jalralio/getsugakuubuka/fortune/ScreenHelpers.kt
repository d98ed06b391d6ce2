package jp.co.jalralio.getsugakuubuka.fortune

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import jp.co.jalralio.getsugakuubuka.fortune.activity.MenuListActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.RegisterActivity
import jp.co.jalralio.getsugakuubuka.fortune.activity.TopActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Launches TopActivity as Android would and waits for its menus. */
fun startTop(controller: ActivityController<TopActivity> = Robolectric.buildActivity(TopActivity::class.java)): TopActivity {
    val top = controller.setup().get()
    waitUntil { top.findViewById<LinearLayout>(R.id.topMenuLinearLayout).childCount > 0 }
    return top
}

/** The Intent that activity started last, which must open type. */
fun startedIntent(activity: Activity, type: Class<out Activity>): Intent {
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(type.name, intent?.component?.className)
    return intent
}

/** Every Intent started and not yet looked at, oldest first. */
fun startedIntents(activity: Activity): List<Intent> {
    return generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
}

/** Opens, as Android would, the screen of type that activity started last. */
fun <T : Activity> opened(activity: Activity, type: Class<T>): T {
    return Robolectric.buildActivity(type, startedIntent(activity, type)).setup().get()
}

/** Taps the view showing text (a menu title taps its whole line). */
fun tap(activity: Activity, text: String) {
    var view: View = findText(activity.window.decorView, text) ?: error("no view shows $text")
    while (!view.hasOnClickListeners()) {
        view = view.parent as View
    }
    view.performClick()
}

private fun findText(view: View, text: String): View? = when (view) {
    is TextView -> if (view.text.toString().startsWith(text)) view else null
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}

/** The dialog shown last; which (AlertDialog.BUTTON_POSITIVE by default) presses its button. */
fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun pressDialog(which: Int = AlertDialog.BUTTON_POSITIVE) {
    latestDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Fills in and saves the profile form (with partner, the partner's too); the Intent it went on with. */
fun register(partner: Boolean): Intent {
    val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    register.findViewById<EditText>(R.id.lastNameKana).setText("ヤマダ")
    register.findViewById<EditText>(R.id.firstNameKana).setText("ハナコ")
    register.findViewById<RadioButton>(R.id.genderFemale).isChecked = true
    if (partner) {
        register.findViewById<EditText>(R.id.targetLastNameKana).setText("スズキ")
        register.findViewById<EditText>(R.id.targetFirstNameKana).setText("タロウ")
        register.findViewById<RadioButton>(R.id.targetGenderMale).isChecked = true
    }
    register.findViewById<View>(R.id.saveButton).performClick()
    return shadowOf(register).nextStartedActivity
}

/** Opens a category's menu list from Top and taps the menu whose title starts with title. */
fun <T : Activity> openMenu(category: String, title: String, type: Class<T>): T {
    val top = startTop()
    tap(top, category)
    val menuList = opened(top, MenuListActivity::class.java)
    tap(menuList, title)
    waitForProgress(menuList)
    return opened(menuList, type)
}

/** Waits until the screen's progress bar is hidden again. */
fun waitForProgress(activity: Activity) {
    waitUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.INVISIBLE }
}
