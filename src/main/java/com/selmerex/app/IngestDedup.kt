/*
 * Derives hash keys for incoming trade pushes and records each key's send state in an in-memory
 * ledger, so that a repeated push is not sent twice. The intended flow is to normalize the time
 * with timeKey, build a key with msgKey, call claim before sending, and then report the outcome
 * with onResult. claim refuses a key that was already sent, one still pending inside the stale
 * window, or one that has hit the attempt cap. Ledger methods are synchronized on the instance.
 * State outlives the process only through the JSON strings from snapshotJson and loadJson.
 */
package com.selmerex.app

import java.security.MessageDigest

/**
 * 멱등 원장 — 세션 메모리에 SHA-256 메시지 키를 남겨
 * 같은 푸시가 다시 와도 중복 전송을 막는다.
 *
 * 저장 정책: 인메모리는 MAX_ENTRIES(400)까지만 유지하고, 영속화용 JSON 스냅샷은
 * loadJson()/snapshotJson()으로 주고받을 뿐이다(이 헬퍼가 SharedPreferences를 직접 만지지 않음).
 *
 * 클록을 주입받을 수 있다.
 */
object IngestDedup {
    const val MAX_ENTRIES = 400
    const val MAX_ATTEMPTS = 12
    const val STALE_PENDING_MS = 90_000L
    /**
     * Joins the hash inputs so that different field splits hash differently: conv "a" with text
     * "bc" no longer matches conv "ab" with text "c", unless the text itself contains this
     * character.
     */
    private const val SEP = "\u0001"

    const val ST_PENDING = "P"
    const val ST_SENT = "S"
    const val ST_FAILED = "F"

    private fun sha256Hex(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // Writes each digest byte as two lowercase hex digits, giving 64 characters; msgKey keeps
        // the first 24 and idemFor the first 16.
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Only the title is trimmed; surrounding spaces in pkg change the key.
     */
    fun convKey(pkg: String, title: String): String = pkg + "|" + title.trim()

    /**
     * 전송 단위 키 — 대화 키(conv)+텍스트+시각의 SHA-256 앞 24자.
     */
    fun msgKey(conv: String, text: String, timeKey: Long): String =
        sha256Hex(conv + SEP + text.trim() + SEP + timeKey).take(24)

    /**
     * 멱등 키 — msgKey와 같은 입력에 "idem" 접두만 다르게
     * 해 원장 키(msgKey)와 겹치지 않는 16자 해시.
     */
    fun idemFor(conv: String, text: String, timeKey: Long): String =
        sha256Hex("idem" + SEP + conv + SEP + text.trim() + SEP + timeKey).take(16)

    /**
     * 체결 알림 판정 필터.
     * '체결' + ('매수'|'매도'|'매입'|'매각') 동시 포함 시에만 true.
     */
    fun looksLikeTradeAlert(body: String): Boolean {
        if (!body.contains("체결")) return false
        return (body.contains("매수") || body.contains("매도") ||
            body.contains("매입") || body.contains("매각"))
    }

    /** 양수가 아닌 시각은 0으로 정규화한다. */
    fun timeKey(msgTime: Long): Long = if (msgTime > 0) msgTime else 0L

    /**
     * st holds one of P, S or F; attempts counts successful claims; updated is the clock time of
     * the last change, which drives both staleness and eviction.
     */
    private class Entry(var st: String, var attempts: Int, var updated: Long)

    class Ledger(private val clock: () -> Long = { System.currentTimeMillis() }) {

        private val entries = HashMap<String, Entry>()

        /** 원자적 선점 — 이미 전송 성공(S)한 키나 최근 P(stale 전)·MAX_ATTEMPTS 도달 건은 스킵. */
        @Synchronized
        fun claim(key: String): Boolean {
            val now = clock()
            val e = entries[key]
            val allow = when {
                e == null -> {
                    entries[key] = Entry(ST_PENDING, 1, now)
                    true
                }
                e.st == ST_SENT -> false
                // With a pending entry updated at 1000, a claim at 91000 gives a gap of 90000,
                // which is not over the limit, so it is refused; a claim at 91001 retakes the key.
                e.st == ST_PENDING && now - e.updated <= STALE_PENDING_MS -> false
                // Reached only by failed or stale pending entries; because the first claim sets
                // attempts to 1, at most 12 claims can succeed for a key.
                e.attempts >= MAX_ATTEMPTS -> false
                else -> {
                    e.st = ST_PENDING
                    e.attempts++
                    e.updated = now
                    true
                }
            }
            // Eviction runs only after an admitted claim, so entries added by onResult or loadJson
            // can leave the map above MAX_ENTRIES until the next successful claim.
            if (allow) evictIfNeeded()
            return allow
        }

        /**
         * 전송 결과 반영 — 엔트리가 없으면 새로 만든다.
         * - delivered=true → S (이후 claim 거부)
         * - delivered=false → F (재전송 허용)
         */
        @Synchronized
        fun onResult(key: String, delivered: Boolean) {
            // Reporting a key that was never claimed still records it, with an attempt count of 1.
            val e = entries.getOrPut(key) { Entry(ST_PENDING, 1, clock()) }
            e.st = if (delivered) ST_SENT else ST_FAILED
            e.updated = clock()
        }

        @Synchronized
        fun stateOf(key: String): String? = entries[key]?.st

        @Synchronized
        fun size(): Int = entries.size

        @Synchronized
        fun clear() = entries.clear()

        /**
         * 영속화용 JSON 스냅샷 — {"v":1,"e":[...]}.
         */
        @Synchronized
        fun snapshotJson(): String {
            val arr = org.json.JSONArray()
            for ((k, e) in entries) {
                arr.put(org.json.JSONObject()
                    .put("k", k).put("st", e.st).put("at", e.attempts).put("up", e.updated))
            }
            return org.json.JSONObject().put("v", 1).put("e", arr).toString()
        }

        /** 스냅샷 JSON 재적재 — 깨졌거나 비면 빈 원장으로 시작(손상에 강함). */
        @Synchronized
        fun loadJson(raw: String?) {
            entries.clear()
            if (raw.isNullOrBlank()) return
            try {
                val arr = org.json.JSONObject(raw).optJSONArray("e") ?: return
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val k = o.optString("k")
                    if (k.isNotBlank())
                        // A missing state reloads as F, so the key can be retried; a missing time
                        // becomes 0, which also puts any pending entry past the stale window.
                        entries[k] = Entry(o.optString("st", ST_FAILED), o.optInt("at", 1), o.optLong("up", 0L))
                }
            } catch (e: Exception) {
                // 디코드 실패 시 빈 원장으로 시작(손상에 강함)
                entries.clear()
            }
        }

        private fun evictIfNeeded() {
            while (entries.size > MAX_ENTRIES) {
                // Each pass scans the whole map and removes the entry with the oldest update time.
                entries.entries.minByOrNull { it.value.updated }?.let { entries.remove(it.key) }
            }
        }
    }
}
