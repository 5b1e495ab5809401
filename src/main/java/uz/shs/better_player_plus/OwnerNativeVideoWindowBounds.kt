package uz.shs.better_player_plus

/**
 * A rectangle in window pixels. It is valid only with a positive width and height.
 */
internal data class OwnerNativeVideoWindowBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    val valid: Boolean get() = right > left && bottom > top
}
