/*
 * Phases of entering the window, each paired with a fixed lowercase label string.
 */
package uz.shs.better_player_plus

internal enum class OwnerNativeVideoWindowMotionPhase(
    val label: String,
) {
    ON_CREATE_BEGIN("on_create_begin"),
    ON_CREATE_END("on_create_end"),
    ENTRY_REQUESTED("entry_requested"),
    MODE_CALLBACK("mode_callback"),
    DID_ENTER("did_enter"),
    MEDIA_ATTACH("media_attach");

}
