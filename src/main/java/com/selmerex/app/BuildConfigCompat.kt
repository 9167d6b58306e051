/*
 * Settings that BuildConfig does not carry: the web service's address (system property
 * quans.web_url, by default this machine's stub server), the Google sign-in server client id
 * (quans.google_client_id), and which hosts count as the app's own or as sign-in hosts.
 */
package com.selmerex.app

import java.net.URI

object BuildConfigCompat {
    val WEB_URL: String = System.getProperty("quans.web_url") ?: "http://localhost:8765"
    val GOOGLE_CLIENT_ID: String = System.getProperty("quans.google_client_id") ?: "stand-in"

    private val AUTH_HOSTS = setOf("accounts.google.com", "accounts.youtube.com", "oauth2.googleapis.com")

    /** WEB_URL's host or its www. variant. */
    fun isInternalHost(host: String): Boolean {
        val own = URI(WEB_URL).host ?: return false
        return host == own || host == "www.$own"
    }

    fun isAuthHost(host: String): Boolean = host in AUTH_HOSTS
}
