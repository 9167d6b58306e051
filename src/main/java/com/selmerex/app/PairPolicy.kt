/*
 * Resolves a bootstrap pin into the session token to store, and returns null whenever the current
 * token should stay as it is.
 */
package com.selmerex.app

/** 부트스트랩 핀 → 세션 토큰 결정. 빈 값/"null"/이미 본 핀이면 null. exchange 실패 시 기존 토큰이 있으면 null, 없으면 핀 자체를 쓴다. 결과가 현재 토큰과 같으면 null. */
object PairPolicy {
    fun resolve(bootstrap: String?, token: String?, seen: String?, exchange: (String) -> String?): String? {
        val b = bootstrap?.trim()?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        // A repeated pin returns before exchange is called.
        if (b == seen) return null
        val t = exchange(b) ?: b.takeIf { token == null } ?: return null
        return if (t != token) t else null
    }
}
