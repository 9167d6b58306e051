package com.selmerex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/** Test helpers: the activity's WebView, the stub server, and waiting for the app's background threads. */
object TestKit {
    fun webOf(root: View): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webOf(root.getChildAt(it)) }
        else -> null
    }

    /** Starts stubs/server.py on WEB_URL's port unless something already listens there. */
    fun stub() {
        val port = java.net.URI(BuildConfigCompat.WEB_URL).port
        if (listening(port)) return
        val p = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "$port").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(50) { if (listening(port)) return; Thread.sleep(100) }
    }

    /** A device pin that the stub server issues on its page, as the page shows it. */
    fun serverPin(): String = Regex("data-token=\"(\\w+)\"")
        .find(java.net.URL(BuildConfigCompat.WEB_URL + "/").readText())!!.groupValues[1]

    private fun listening(port: Int) = try { Socket("localhost", port).close(); true } catch (_: Exception) { false }

    /** Runs the main looper until cond holds (background threads post to it), at most 5 s. */
    fun until(cond: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(50)
        }
        return false
    }
}
