/*
 * Small UI helpers: alert dialogs with one or two buttons that can't be cancelled, a colour
 * lookup, and a fade with no end action.
 */
package jp.co.jalralio.getsugakuubuka.fortune.commons

import android.app.AlertDialog
import android.content.Context
import android.view.View

/**
 * Because of setCancelable(false), back or an outside tap cannot dismiss the dialog, so the
 * button's action is the only way out. Callers rely on this to hide their progressBar.
 */
fun showAlertDialog(context: Context, title: String, message: String, button: String, action: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(button) { _, _ -> action() }
        .show()
}

/**
 * The same as above, with a second button; each button runs only its own action.
 */
fun showAlertDialog(context: Context, title: String, message: String, positiveButton: String, negativeButton: String,
                    positiveAction: () -> Unit, negativeAction: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(positiveButton) { _, _ -> positiveAction() }
        .setNegativeButton(negativeButton) { _, _ -> negativeAction() }
        .show()
}

/**
 * Uses Context.getColor, which needs API 23 or later.
 */
fun getColor(context: Context, id: Int): Int {
    return context.getColor(id)
}

/**
 * Runs MyAnimations.alpha with an empty end action.
 */
fun setAlphaAnimation(view: View, from: Float, to: Float, duration: Long, delay: Long) {
    MyAnimations().alpha(view, from, to, duration, delay) { }
}
