/*
 * Tracks, as boolean flags, the state of a picture-in-picture window owned by an activity, and
 * decides whether each lifecycle step may happen now. Entry runs requestEntry, then an optional
 * deferInitialDraw, then didEnter. Restoration runs beginRestoration, then acknowledgeRestoration,
 * and also needs a container to have arrived. Finishing ends in a single takeRelease once no
 * container is attached or awaited. Out-of-order calls return false instead of throwing.
 */
package uz.shs.better_player_plus

internal class OwnerNativeVideoWindowLifecycle {
    var entered = false
        private set
    var restoring = false
        private set
    private var restorationReady = false
    var finishing = false
        private set
    var awaitingContainer = true
        private set
    var containerAttached = false
        private set
    private var entryRequested = false
    private var initialDrawDeferred = false
    var released = false
        private set

    /**
     * True only after didEnter and before any restoration begins or finish is requested.
     */
    val canBorrowMedia: Boolean get() = entered && !restoring && !finishing
    val canCompleteRestoration: Boolean
        get() = restoring && restorationReady && !awaitingContainer && !finishing

    fun requestEntry(
        resumed: Boolean,
        laidOut: Boolean,
        inPip: Boolean,
    ): Boolean {
        // Only the first request made while resumed, laid out and outside the window returns true.
        // Later requests fail until the flags change.
        if (
            !resumed ||
            !laidOut ||
            inPip ||
            entryRequested ||
            entered ||
            restoring ||
            finishing
        ) {
            return false
        }
        entryRequested = true
        return true
    }

    fun deferInitialDraw(inPip: Boolean): Boolean {
        if (
            !entryRequested ||
            initialDrawDeferred ||
            inPip ||
            entered ||
            restoring ||
            finishing
        ) {
            return false
        }
        initialDrawDeferred = true
        return true
    }

    fun exitDecision(
        resumed: Boolean,
        inPip: Boolean,
        stopped: Boolean,
    ): OwnerNativeVideoWindowExit = when {
        !entered || restoring || finishing -> OwnerNativeVideoWindowExit.NONE
        // Stopped is checked before resumed, so stopped=true yields CLOSE even when resumed is
        // also true.
        stopped -> OwnerNativeVideoWindowExit.CLOSE
        resumed && !inPip -> OwnerNativeVideoWindowExit.RESTORE
        else -> OwnerNativeVideoWindowExit.NONE
    }

    fun didEnter(): Boolean {
        if (finishing || restoring || entered) return false
        entered = true
        return true
    }

    fun beginRestoration(newOperation: Boolean): Boolean {
        if (finishing) return false
        // Returns true only on the first call of a restoration. Passing newOperation again resets
        // readiness, so a fresh acknowledgment is required.
        val begin = !restoring
        restoring = true
        if (newOperation) restorationReady = false
        return begin
    }

    fun acknowledgeRestoration(): Boolean {
        if (finishing || !restoring) return false
        restorationReady = true
        return true
    }

    fun containerArrived() {
        awaitingContainer = false
        containerAttached = true
    }

    fun containerDestroyed(recreating: Boolean) {
        containerAttached = false
        // Passing recreating=true keeps awaitingContainer set, so release waits for the
        // replacement container.
        awaitingContainer = recreating
    }

    fun launchRejected() {
        awaitingContainer = false
    }

    fun requestFinish() {
        finishing = true
    }

    fun takeRelease(): Boolean {
        // awaitingContainer starts true, so containerArrived or launchRejected must run first.
        // Release then succeeds exactly once, after finish, with no container attached.
        if (!finishing || awaitingContainer || containerAttached || released) return false
        released = true
        return true
    }
}
