package uz.shs.better_player_plus

/**
 * Holds at most one session process-wide; `claim` succeeds when the slot is free or already held
 * by the same object, and only the holder can release it.
 */
object NativeVideoWindowSlot {
  private var active: Any? = null

  fun claim(session: Any): Boolean = synchronized(this) {
    if (active == null || active === session) {
      active = session
      true
    } else {
      false
    }
  }

  fun release(session: Any): Boolean = synchronized(this) {
    if (active !== session) return@synchronized false
    active = null
    true
  }
}
