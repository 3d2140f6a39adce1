/*
 * Holds at most one tapped state and its deadline, both replaced on each userRequested call.
 * resolve reads pendingMillis, which can drop the request as a side effect.
 */
package app.selvabex.client

import android.os.SystemClock

/**
 * The tile's short optimistic window: for [WINDOW_MILLIS] after a tap, [resolve] returns the state
 * the user tapped for; once the window has run out or been [clear]ed, it returns ground truth.
 */
class TileStateResolver {

    private var requested: TileVpnState? = null
    private var deadline = 0L

    fun userRequested(state: TileVpnState) {
        requested = state
        // Elapsed realtime ignores wall-clock changes. A second tap restarts the full 2000 ms
        // window.
        deadline = SystemClock.elapsedRealtime() + WINDOW_MILLIS
    }

    fun resolve(groundTruth: TileVpnState): TileVpnState =
        requested.takeIf { pendingMillis() > 0 } ?: groundTruth

    /** What is left of the window in milliseconds; 0, and the request dropped, once it is closed. */
    fun pendingMillis(): Long {
        val left = deadline - SystemClock.elapsedRealtime()
        if (left <= 0) requested = null
        // After clear this gives 0, even while the deadline is still ahead.
        return if (requested == null) 0 else left
    }

    fun clear() {
        requested = null
    }

    private companion object {
        const val WINDOW_MILLIS = 2000L
    }
}
