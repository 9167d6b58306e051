/*
 * Parses a pushed fill item's JSON into a routing decision and a one-line summary. route checks
 * fields in a fixed order: the recorded flag wins, then a target object, then a candidates array.
 * Input without a usable pid and nickname falls back to Legacy. More than three valid candidates
 * yield TooMany with the count instead of a list.
 */
package com.selmerex.app

import org.json.JSONObject

/**
 * 체결 푸시에서 넘어온 target/candidates JSON을 "어디로 라우팅할지"
 * (단일 타겟 자동 세팅 / 다중 후보 선택 카드 / 라우팅 정보 없는
 * 레거시) 로 판정하는 순수 파서.
 */
object IngestRouting {
    const val MAX_ACTION_CANDIDATES = 3

    sealed class Route {
        data class Recorded(val nickname: String) : Route()
        data class Target(val pid: Int, val nickname: String) : Route()
        data class Choose(val candidates: List<Candidate>) : Route()
        data class TooMany(val count: Int) : Route()
        object Legacy : Route()
    }

    data class Candidate(val pid: Int, val nickname: String)

    /**
     * 우선순위: recorded(참조 전용) > target(단일 자동 세팅) >
     * candidates(수동 선택 카드) > 레거시.
     */
    fun route(item: JSONObject): Route {
        if (item.optBoolean("recorded", false)) {
            return Route.Recorded(item.optJSONObject("target")?.optString("nickname")?.trim().orEmpty())
        }
        item.optJSONObject("target")?.let { t ->
            val pid = t.optInt("pid", -1)
            val name = t.optString("nickname").trim()
            // A target object that is present but invalid yields Legacy, and the candidates array
            // is never consulted.
            return if (pid >= 0 && name.isNotEmpty()) Route.Target(pid, name) else Route.Legacy
        }
        val arr = item.optJSONArray("candidates") ?: return Route.Legacy
        val list = ArrayList<Candidate>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val pid = c.optInt("pid", -1)
            val name = c.optString("nickname").trim()
            // Invalid entries are skipped silently, so both the empty check and the TooMany count
            // cover valid candidates only.
            if (pid >= 0 && name.isNotEmpty()) list.add(Candidate(pid, name))
        }
        if (list.isEmpty()) return Route.Legacy
        if (list.size > MAX_ACTION_CANDIDATES) return Route.TooMany(list.size)
        return Route.Choose(list)
    }

    /**
     * 체결 내용 1줄 요약 — "[증권사 · ]종목 매수/매도 수량주 @ 단가".
     */
    fun fillLine(item: JSONObject): String {
        // Any side other than "buy", including a missing one, is shown as a sell.
        val side = if (item.optString("side") == "buy") "매수" else "매도"
        val ticker = item.optString("ticker").ifBlank { "종목?" }
        val broker = item.optString("broker")
        val brokerPart = if (broker.isNotBlank()) "$broker · " else ""
        val price = item.optDouble("price")
        // optDouble returns NaN for a missing or non-numeric price; a price of 0 or below also
        // shows the placeholder, while 71500 renders as "$71500.0". A missing qty prints as 0.
        val priceStr = if (item.isNull("price") || price.isNaN() || price <= 0) "단가확인" else "\$$price"
        return "$brokerPart$ticker $side ${item.optInt("qty")}주 @ $priceStr"
    }
}
