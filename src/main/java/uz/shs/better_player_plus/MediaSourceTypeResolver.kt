package uz.shs.better_player_plus

import androidx.media3.common.C
import androidx.media3.common.util.Util

/**
 * Hint matching is case-sensitive, so "DASH" falls through to -1.
 */
object MediaSourceTypeResolver {

    /**
     * Resolves the ExoPlayer content type from an explicit [formatHint], else infers
     * from the extension of the URL's last path segment.
     *
     * - "dash" -> C.TYPE_DASH (0)
     * - "ss"   -> C.TYPE_SS (1)
     * - "hls"  -> C.TYPE_HLS (2)
     * - "other" -> C.TYPE_OTHER (4)
     * - null: extension inference via Util
     * - any other hint: -1
     */
    fun resolve(lastPathSegment: String?, formatHint: String?): Int =
        when (formatHint) {
            "dash" -> C.TYPE_DASH
            "ss" -> C.TYPE_SS
            "hls" -> C.TYPE_HLS
            "other" -> C.TYPE_OTHER
            // A null segment, or a name without a dot, passes an empty extension to Util.
            null -> Util.inferContentTypeForExtension(
                (lastPathSegment ?: "").substringAfterLast('.', "")
            )
            else -> -1
        }
}
