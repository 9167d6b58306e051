/*
 * Turns a push into a Decision about the order card. parse gives a JSONObject or null,
 * killFlagFrom reads the manifest switch, and decide runs its checks in a fixed order, using
 * groupsOf to extract the groups. Groups without a name or without a usable row are dropped, and
 * so are rows whose three fields are all empty. Because of this order, an invalid payload closes
 * before any permission request, and an expired one still attaches, but with no groups.
 */
package com.selmerex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Standalone push-payload validation -- zero Android/overlay dependencies.
 * The payload fields read here:
 *   {expires_at:<ms>, trade_date:"YYYY-MM-DD",
 *    pf:[{name, head, rows:[{kind, price, qty}]}]}
 *
 * decide() never shows the overlay itself; it returns a pure Decision for
 * the caller to act on.
 */
object OrderPinPolicy {
    /** Manifest key of the overlay kill switch. */
    const val MANIFEST_KEY = "pin_overlay"

    /** One order row of a group. */
    data class Row(val kind: String, val price: String, val qty: String)

    /** A named group of rows; [head] is the group's trimmed "head" field. */
    data class Group(val name: String, val head: String, val rows: List<Row>)

    sealed class Decision {
        /** Kill switch off, or missing payload/expiry/groups -- just close. */
        object Close : Decision()
        /** Card to attach; [stale] = payload already expired (then [groups] is empty). [expiresAt] is the payload's expires_at. */
        data class Attach(val groups: List<Group>, val tradeDate: String, val stale: Boolean, val expiresAt: Long) : Decision()
        /** Valid push, but the "draw over other apps" permission is missing. */
        object RequestPermission : Decision()
    }

    /** null manifest -> fail-open (true): only an explicit false turns the feature off. */
    fun killFlagFrom(manifest: JSONObject?): Boolean = manifest?.optBoolean(MANIFEST_KEY, true) ?: true

    /** Null-safe wrapper -- a blank or malformed payload yields null instead of throwing. */
    fun parse(raw: String?): JSONObject? = try {
        // The string is trimmed first, so a whitespace-only string gives null without an
        // exception; text that isn't a JSON object makes JSONObject throw, and the catch turns
        // that into null.
        raw?.trim()?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
    } catch (_: Exception) { null }

    /**
     * Single gate: kill switch -> payload/expiry/groups -> overlay permission
     * -> expiry check. Never touches a Context.
     */
    fun decide(payload: JSONObject?, canDrawOverlays: Boolean, killFlag: Boolean, nowMillis: Long): Decision {
        // killFlag true means the feature is on; false closes before the payload is even looked
        // at.
        if (!killFlag) return Decision.Close
        if (payload == null) return Decision.Close
        // A missing expires_at defaults to 0, and zero or negative values close just like a
        // missing payload.
        val expiresAt = payload.optLong("expires_at", 0L)
        if (expiresAt <= 0L) return Decision.Close
        val groups = groupsOf(payload)
        // Groups are checked before the permission, so RequestPermission only comes back for a
        // payload that would otherwise attach.
        if (groups.isEmpty()) return Decision.Close
        if (!canDrawOverlays) return Decision.RequestPermission
        val tradeDate = payload.optString("trade_date").trim()
        // Past expiry: attach as stale, without groups.
        if (nowMillis > expiresAt) return Decision.Attach(emptyList(), tradeDate, true, expiresAt)
        return Decision.Attach(groups, tradeDate, false, expiresAt)
    }

    private fun groupsOf(p: JSONObject): List<Group> {
        // optJSONArray gives null when the key is missing or not an array, which leads to an empty
        // list and then Close in decide.
        val arr = p.optJSONArray("pf") ?: return emptyList()
        val out = mutableListOf<Group>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped one by one instead of failing the whole payload.
            val g = arr.optJSONObject(i) ?: continue
            val name = g.optString("name").trim()
            if (name.isEmpty()) continue
            val rowsArr = g.optJSONArray("rows") ?: continue
            val rows = mutableListOf<Row>()
            for (j in 0 until rowsArr.length()) {
                val row = rowsArr.optJSONObject(j) ?: continue
                val kind = row.optString("kind").trim()
                val price = row.optString("price").trim()
                val qty = row.optString("qty").trim()
                // A row is kept if any one of its fields is non-empty, so a row with only a price
                // still becomes a chip.
                if (kind.isEmpty() && price.isEmpty() && qty.isEmpty()) continue
                rows.add(Row(kind, price, qty))
            }
            if (rows.isEmpty()) continue
            // head is read only for groups that are kept, and it may be empty.
            val head = g.optString("head").trim()
            out.add(Group(name, head, rows))
        }
        return out
    }
}
