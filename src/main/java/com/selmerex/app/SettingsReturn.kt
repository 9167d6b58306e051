/*
 * Builds the settings-page URL that echoes a state the app applied: base?qp=v&t=now, the time
 * parameter keeping the WebView from serving a cached page.
 */
package com.selmerex.app

import java.net.URLEncoder

fun settingsReturnUrl(base: String, qp: String, v: String, nowMillis: Long): String =
    "$base?$qp=${URLEncoder.encode(v, "UTF-8")}&t=$nowMillis"
