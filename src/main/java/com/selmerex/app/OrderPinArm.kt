/*
 * Keeps three flags (armed, background, dismissed) plus the latest payload, and turns each
 * lifecycle or push event into an Act telling the caller to show, hide or leave the card. Only arm
 * and onBackground can return SHOW, and both need armed, background and not dismissed to hold.
 * disarm and onForeground always return HIDE. onDismiss returns no Act.
 */
package com.selmerex.app

/**
 * Arm/disarm/background/foreground state machine for the native order card.
 * Pure logic with no Android dependencies: it never touches the overlay
 * itself, it only decides whether the card should be shown or hidden.
 *
 * "dismissed" survives re-arms and disarms; only onForeground() clears it.
 */
class OrderPinArm {
    enum class Act { SHOW, HIDE, NONE }

    var armed = false
        private set
    /**
     * Replaced on every arm, even when arm returns NONE; only disarm sets it back to null.
     */
    var payload: String? = null
        private set
    var background = false
        private set
    var dismissed = false
        private set

    /** A card push: arms with [raw]; shows only while backgrounded and not dismissed. */
    fun arm(raw: String?): Act {
        armed = true
        payload = raw
        // Example: arm in the foreground returns NONE, and the later onBackground returns SHOW
        // because armed is still true.
        return if (background && !dismissed) Act.SHOW else Act.NONE
    }

    /** Ends the arm and hides the card. */
    fun disarm(): Act {
        armed = false
        payload = null
        return Act.HIDE
    }

    /** Pin or explicit pushes are always accepted; any other push only while in the foreground. */
    fun acceptsPush(pin: Boolean, explicit: Boolean): Boolean =
        pin || explicit || !background

    /** App went to the background: show the card if armed and not dismissed. */
    fun onBackground(): Act {
        background = true
        return if (armed && !dismissed) Act.SHOW else Act.NONE
    }

    /** App returned to the foreground: hide the card and clear the dismissal. */
    fun onForeground(): Act {
        background = false
        dismissed = false
        return Act.HIDE
    }

    /** User dismissed the card: suppress shows until the next onForeground(). */
    fun onDismiss() {
        dismissed = true
    }
}
