/*
 * Reasons a window restoration can start: a Dart request, a system resume or a system exit.
 */
package uz.shs.better_player_plus

internal enum class OwnerNativeVideoWindowRestoreCause {
    DART_REQUEST,
    SYSTEM_RESUME,
    SYSTEM_PIP_EXIT,
}
