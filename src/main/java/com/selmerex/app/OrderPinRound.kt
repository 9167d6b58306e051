/*
 * Tracks one overlay-permission round through two flags, wanted and prompted, plus the payload of
 * the latest push. onNeedPermission returns true only on the first call of a round, which tells
 * the caller to open the prompt. onSettingsReturn, given an attempt count, chooses Attach, Retry,
 * Denied or Nothing. onAttach, onDismissed and a push with pin false end the round by clearing
 * both flags, while onClose clears only wanted.
 */
package com.selmerex.app

/**
 * Pure overlay-permission round state machine -- zero Android deps. A round
 * starts when a push needs the overlay but the permission is missing
 * ([wanted]); while [prompted] is true, further pushes must not open another
 * permission prompt.
 */
class OrderPinRound {
    /** A push wants the overlay and the permission is missing. */
    var wanted = false
        private set

    /** The permission prompt of this round was already opened. */
    var prompted = false
        private set

    /** Payload of the latest push. */
    var payload: String? = null
        private set

    /** Push arrived: keep its payload; pin=false ends the round. */
    fun onPush(pin: Boolean, raw: String?) {
        // Replaced for every push, pin or not, so payload always holds the newest push.
        payload = raw
        if (!pin) wanted = false
        if (!pin) prompted = false
    }

    /** Overlay attached: the round is over. */
    fun onAttach() {
        wanted = false
        prompted = false
    }

    /** Overlay closed: stop wanting it, but keep the payload. */
    fun onClose() {
        wanted = false
    }

    /** Permission is missing: returns true only for the first prompt of the round. */
    fun onNeedPermission(): Boolean {
        // wanted is set even when false is returned, so a later onSettingsReturn can still attach.
        wanted = true
        if (prompted) return false
        prompted = true
        return true
    }

    /** Round abandoned: reset it. */
    fun onDismissed() {
        wanted = false
        prompted = false
    }

    /** Back from the permission settings: attach, retry after a delay, or give up after [RETRY_MAX] attempts. */
    fun onSettingsReturn(canDraw: Boolean, attempt: Int): Next {
        // prompted is cleared first, so the next onNeedPermission after any return from settings
        // may prompt again.
        prompted = false
        if (!wanted) return Next.Nothing
        if (canDraw) return Next.Attach
        // Example: attempt values below 4 give Retry(250); attempt 4 or more without permission
        // clears wanted and gives Denied.
        if (attempt < RETRY_MAX) return Next.Retry(RETRY_DELAY_MS)
        wanted = false
        return Next.Denied
    }

    companion object {
        /** Delay between permission re-checks after returning from settings. */
        const val RETRY_DELAY_MS = 250L
        /** Number of re-check attempts before the permission counts as denied. */
        const val RETRY_MAX = 4
    }

    sealed class Next {
        object Attach : Next()
        object Denied : Next()
        object Nothing : Next()
        data class Retry(val delayMs: Long) : Next()
    }
}
