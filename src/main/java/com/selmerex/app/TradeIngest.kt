/*
 * The app's client of the web service's device API, with the ingest state kept in
 * SharedPreferences: the device token, the hook switch and the last pairing pin seen. pairDevice
 * exchanges a pin for a device token, send hands one trade alert to the server and returns its
 * fill items, and api is the JSON-over-HTTP call the other jobs share. Calls block: run them off
 * the main thread.
 */
package com.selmerex.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object TradeIngest {
    private const val PREFS = "ingest"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun deviceToken(ctx: Context): String? = prefs(ctx).getString("device_token", null)

    fun setDeviceToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString("device_token", token).apply()
    }

    fun isHookEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("hook_on", false)

    fun setHookEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("hook_on", on).apply()
    }

    fun pairBootstrapSeen(ctx: Context): String? = prefs(ctx).getString("pair_seen", null)

    /** Exchanges a pin the page showed for this device's token; null when the server refuses. */
    fun pairDevice(ctx: Context, pin: String): String? {
        prefs(ctx).edit().putString("pair_seen", pin).apply()
        return api("POST", "/api/pair", JSONObject().put("pin", pin), null)
            ?.optString("token")?.takeIf { it.isNotBlank() }
    }

    /** Sends one trade alert once per idempotency key; the server's fill items, or null when not delivered. */
    fun send(ctx: Context, conv: String, text: String, time: Long): JSONArray? {
        val token = deviceToken(ctx) ?: return null
        val body = JSONObject().put("idem", IngestDedup.idemFor(conv, text, time))
            .put("conv", conv).put("text", text).put("time", time)
        return api("POST", "/api/ingest", body, token)?.optJSONArray("items")
    }

    fun api(method: String, path: String, body: JSONObject?, token: String?): JSONObject? = try {
        val c = URL(BuildConfigCompat.WEB_URL + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        token?.let { c.setRequestProperty("X-Device-Token", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        if (c.responseCode !in 200..299) null
        else JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    } catch (e: Exception) {
        Log.w("TradeIngest", "$method $path failed: $e")
        null
    }
}
