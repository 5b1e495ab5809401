/*
 * Three exit values: NONE, RESTORE and CLOSE.
 */
package uz.shs.better_player_plus

internal enum class OwnerNativeVideoWindowExit {
    NONE, RESTORE, CLOSE
}
