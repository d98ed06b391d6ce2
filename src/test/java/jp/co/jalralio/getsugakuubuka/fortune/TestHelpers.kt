package jp.co.jalralio.getsugakuubuka.fortune

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubserver.ContentServer

/** Starts the content-server stand-in on a free port and points the app at it. */
fun startContentServer(): HttpServer {
    val server = ContentServer.start(0, File("stubs/data/contents.json"))
    System.setProperty("fortune.server", "http://127.0.0.1:" + server.address.port)
    return server
}

/** Runs the main looper until condition holds (requests answer on other threads). */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The texts that a view tree shows, in order. */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
