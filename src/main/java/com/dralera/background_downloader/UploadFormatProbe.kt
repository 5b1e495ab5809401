/*
 * Probes a local upload's format without reading the whole file. Images are probed by decoding
 * only the bounds of a prefix. Video is probed by letting MediaExtractor list track MIME types
 * through FormatMediaDataSource. Both paths read through readFormatBytes, which makes positional
 * channel reads until the requested span is full. During the video probe, a source error is
 * rethrown, while extractor errors or a spent budget yield null, meaning unknown.
 */
package com.dralera.background_downloader

import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer

const val MAX_FORMAT_RANGE_BYTES: Int = 1024 * 1024

private const val IMAGE_PREFIX_BYTES = 256 * 1024

internal const val MAX_VIDEO_PROBE_BYTES = 4 * 1024 * 1024

internal const val MAX_VIDEO_PROBE_READS = 512

internal fun readUploadFormatRange(source: OpenedUploadSource, offset: Long, length: Int): ByteArray {
    require(length in 0..MAX_FORMAT_RANGE_BYTES && offset >= 0)
    // A range that starts or ends past the recorded size means the file no longer matches it: for
    // size 100, offset 90 and length 20, this throws.
    if (offset > source.info.size || length.toLong() > source.info.size - offset) {
        throw UploadSourceException("LOCAL_FILE_CHANGED")
    }
    val result = ByteArray(length)
    readFormatBytes(source, offset, result, 0, length)
    return result
}

internal fun readFormatBytes(
    source: OpenedUploadSource,
    position: Long,
    buffer: ByteArray,
    offset: Int,
    length: Int,
) {
    val target = ByteBuffer.wrap(buffer, offset, length)
    var cursor = position
    while (target.hasRemaining()) {
        // The positional read leaves the channel's own position untouched, so reads at different
        // offsets do not disturb one another.
        val count = source.input.channel.read(target, cursor)
        if (count < 0) {
            throw UploadSourceException("LOCAL_FILE_CHANGED")
        }
        // A zero-byte read while space remains is reported as a transient fault instead of looping
        // forever.
        if (count == 0) {
            throw UploadSourceException("LOCAL_IO_TEMPORARY")
        }
        cursor += count.toLong()
    }
}

internal fun probeUploadMediaFormat(
    source: OpenedUploadSource,
    video: Boolean,
): Map<String, Any?> {
    if (video) {
        return mapOf("hasVideoTrack" to probeVideoTracks(source))
    }

    // Files smaller than the 256 KiB prefix are read whole; the Int cast cannot overflow because
    // the minimum is capped at that prefix.
    val prefix =
        readUploadFormatRange(
            source,
            0,
            minOf(source.info.size, IMAGE_PREFIX_BYTES.toLong()).toInt(),
        )
    val options =
        BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
    BitmapFactory.decodeByteArray(prefix, 0, prefix.size, options)
    val mime = options.outMimeType
    return mapOf(
        "imageMime" to
            mime?.takeIf {
                // A MIME type without positive dimensions is reported as null.
                options.outWidth > 0 && options.outHeight > 0
            },
    )
}

private fun probeVideoTracks(source: OpenedUploadSource): Boolean? {
    val dataSource = FormatMediaDataSource(source)
    val extractor = MediaExtractor()
    val evidence =
        try {
            extractor.setDataSource(dataSource)
            val count = extractor.trackCount
            // Track counts outside 1..256 are treated as unknown.
            if (count in 1..256) {
                val mimes =
                    (0 until count).map { index ->
                        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    }
                videoTrackEvidence(mimes)
            } else {
                null
            }
        } catch (exception: IOException) {
            null
        } catch (exception: IllegalArgumentException) {
            null
        } catch (exception: IllegalStateException) {
            null
        } finally {
            extractor.release()
        }
    // A failure of the underlying source wins over the extractor's own result.
    dataSource.sourceFailure?.let { throw it }
    return if (dataSource.budgetExceeded) null else evidence
}

/**
 * Any video track gives true, and only-audio tracks give false. An empty list, a null, or any
 * other MIME type, such as audio plus text, gives null.
 */
fun videoTrackEvidence(mimes: List<String?>): Boolean? =
    when {
        mimes.any { it?.startsWith("video/") == true } -> true
        mimes.isEmpty() -> null
        mimes.all { it?.startsWith("audio/") == true } -> false
        else -> null
    }
