package uz.shs.better_player_plus

/**
 * Records how native window entry was observed: from the mode callback or on a
 * restored create.
 */
internal enum class OwnerNativeVideoWindowEntryOrigin(val label: String) {
    /**
     * label is the lowercase string form used in place of the enum name.
     */
    MODE_CALLBACK("mode_callback"),
    RESTORED_CREATE("restored_create")
}
