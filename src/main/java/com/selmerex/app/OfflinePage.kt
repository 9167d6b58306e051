/*
 * Chooses the URL that the offline page's retry reloads: the saved one when it is a usable
 * http(s) URL, else the default.
 */
package com.selmerex.app

import java.net.URI

object OfflinePage {
    fun retryUrl(saved: String?, default: String): String = try {
        val u = URI(saved ?: return default)
        if ((u.scheme == "http" || u.scheme == "https") && !u.host.isNullOrEmpty()) saved else default
    } catch (_: Exception) { default }
}
