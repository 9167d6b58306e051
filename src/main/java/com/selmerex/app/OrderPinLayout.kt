/*
 * Pure sizing and text helpers for the grouped order card. Card width and height limits in dp come
 * from the screen size, and snapCap picks a height cap from a list of cut positions. runsOf turns
 * OrderPinPolicy rows into runs of chip strings, and sideColor gives each run its colour. Every
 * chip passes through seal, which keeps a Hangul syllable on the same line as the glyph before it.
 */
package com.selmerex.app

import kotlin.math.min

/**
 * 그룹 리스트 레이아웃 — 카드/본문 크기 계산과 행 칩 문자열 (순수 함수).
 */
object OrderPinLayout {
    /* 색 토큰: 매수 / 본문 / 매도. */
    const val ACCENT = 0xFF7C93FF.toInt()   // 매수
    const val BUY = ACCENT                  // 매수 = accent
    const val SELL = 0xFFE8ECF2.toInt()     // 매도
    const val INK_1 = 0xFFE8ECF2.toInt()    // 본문
    const val INK_2 = 0xFFA6B0BF.toInt()    // 보조 글자
    const val SURFACE = 0xEB161A21.toInt()  // 배경
    const val STROKE = 0x2EFFFFFF           // 테두리
    const val MARGIN_DP = 12f
    const val MAX_W_DP = 400f
    const val TOUCH_MIN_DP = 44f
    // Card height reserved for everything but the body.
    const val CHROME_ALLOWANCE_DP = 70f

    // Zero-width position between a non-space glyph and a following Hangul syllable.
    private val HANGUL_AFTER_GLYPH = Regex("(?<=\\S)(?=[\\uAC00-\\uD7A3])")

    /**
     * Example: a 360 dp wide screen gives min(336, 400) = 336 dp; the 400 dp cap only applies on
     * screens wider than 424 dp.
     */
    fun cardWidthDp(screenWdp: Float): Float = min(screenWdp - 2 * MARGIN_DP, MAX_W_DP)

    /**
     * Example: a 360×800 dp screen gives a max card height of min(336, 800) − 1 = 335 dp, which
     * leaves 335 − 70 = 265 dp for the body.
     */
    fun bodyMaxHDp(screenWdp: Float, screenHdp: Float): Float =
        maxCardHeightDp(screenWdp, screenHdp) - CHROME_ALLOWANCE_DP

    // 1 dp below the smaller of card width and screen height.
    fun maxCardHeightDp(screenWdp: Float, screenHdp: Float): Float =
        min(cardWidthDp(screenWdp), screenHdp) - 1f

    /** Largest cut not above [capPx] (searched from the end), else [capPx] itself. */
    fun snapCap(cuts: List<Int>, capPx: Int): Int = cuts.lastOrNull { it <= capPx } ?: capPx

    /** Groups consecutive rows of the same kind into runs of chips. */
    fun runsOf(rows: List<OrderPinPolicy.Row>): List<Run> {
        val out = ArrayList<Run>()
        var chips = ArrayList<String>()
        // null means no run is open yet.
        var kind: String? = null
        for (row in rows) {
            // A new run starts whenever kind changes, so a kind that comes back after another kind
            // forms a separate run; kinds A, A, B, A give three runs with 2, 1 and 1 chips.
            if (row.kind != kind) {
                if (kind != null) out.add(Run(kind, chips))
                kind = row.kind
                // A fresh list is needed because the previous one now belongs to the Run just
                // added.
                chips = ArrayList()
            }
            chips.add(chip(row))
        }
        // Flushes the last open run; with no rows, kind is still null and the result is empty.
        if (kind != null) out.add(Run(kind, chips))
        return out
    }

    /**
     * Only the suffix is checked, so any text before 매수 or 매도 keeps the colour; kinds matching
     * neither, including empty ones, fall back to SELL.
     */
    fun sideColor(kind: String): Int = when {
        kind.endsWith("매수") -> BUY
        kind.endsWith("매도") -> SELL
        else -> SELL
    }

    /** Inserts a word joiner before each Hangul syllable that follows a glyph, so it doesn't break there. */
    fun seal(s: String): String = HANGUL_AFTER_GLYPH.replace(s, "\u2060")

    /** Non-empty price and qty joined by a non-breaking middle dot. */
    fun chip(r: OrderPinPolicy.Row): String =
        seal(listOf(r.price, r.qty).filter { it.isNotEmpty() }.joinToString("\u00a0\u00b7\u00a0"))

    data class Run(val kind: String, val chips: List<String>)
}
