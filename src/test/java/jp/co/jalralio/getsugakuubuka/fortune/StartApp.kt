package jp.co.jalralio.getsugakuubuka.fortune

import android.widget.LinearLayout
import jp.co.jalralio.getsugakuubuka.fortune.activity.TopActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (README): the content-server stand-in, then TopActivity as Android would
 * launch it, under Robolectric; prints what the top screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = startContentServer()
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        waitUntil { top.findViewById<LinearLayout>(R.id.topMenuLinearLayout).childCount > 0 }
        println("== " + top.getString(R.string.app_name) + ": top screen ==")
        shownTexts(top.window.decorView).forEach { println(it) }
        server.stop(0)
    }
}
