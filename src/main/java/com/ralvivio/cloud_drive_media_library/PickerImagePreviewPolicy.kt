/*
 * Sets the size limits for previews and detects animated images from header bytes. target reads
 * demand, width and height from an argument map, clamps them and passes them to fit, which
 * computes one downscale factor that respects both a bounding box and a pixel budget.
 * requireAnimation admits animated previews only for visible demand within the pixel and byte
 * limits. encoding inspects the bytes read so far and returns MORE when they are not enough to
 * decide.
 */
package com.ralvivio.cloud_drive_media_library

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

internal object PickerImagePreviewPolicy {
	const val VISIBLE_PIXELS = 8_388_608L
	const val ANIMATED_PIXELS = 4_194_304L
	const val ANIMATED_BYTES = 16L * 1024L * 1024L
	const val STATIC_FILE_BYTES = 36L * 1024L * 1024L
	const val DISK_BYTES = 96L * 1024L * 1024L

	fun target(args: Map<String, Any?>): Pair<Int, Int> {
		// Adjacent demand caps each side at 1024 and visible demand at 4096, and any other demand
		// is rejected.
		val maximum = if (args["demand"] == "adjacent") 1_024 else 4_096
		if (args["demand"] != "visible" && args["demand"] != "adjacent") {
			throw PickerMediaFailure("UNSUPPORTED")
		}
		// A missing or non-numeric width defaults to 2048 before clamping, so a visible width of
		// 5000 becomes 4096.
		val width = ((args["width"] as? Number)?.toInt() ?: 2_048).coerceIn(1, maximum)
		val height = ((args["height"] as? Number)?.toInt() ?: 2_048).coerceIn(1, maximum)
		return fit(width, height, maximum, maximum, VISIBLE_PIXELS)
	}

	fun fit(
		width: Int,
		height: Int,
		targetWidth: Int,
		targetHeight: Int,
		pixels: Long = VISIBLE_PIXELS
	): Pair<Int, Int> {
		if (width < 1 || height < 1) {
			throw PickerMediaFailure("UNSUPPORTED")
		}
		// Example: 4000×3000 into 4096×4096 gives a target ratio of 1.024 and a pixel ratio of
		// sqrt(8388608/12000000)≈0.836, so the result is 3344×2508.
		val limitByTarget = min(
			targetWidth.toDouble() / width,
			targetHeight.toDouble() / height
		)
		val limitByPixels = sqrt(
			pixels.toDouble() / width.toDouble() / height.toDouble()
		)
		// Capping the scale at 1.0 means images are never enlarged.
		val scale = min(1.0, min(limitByTarget, limitByPixels))
		return Pair(
			max(1, floor(width * scale).toInt()),
			max(1, floor(height * scale).toInt())
		)
	}

	fun requireAnimation(
		width: Int,
		height: Int,
		demand: Any?,
		size: Long? = null
	) {
		if (demand != "visible") {
			throw PickerMediaFailure("PICKER_ANIMATION_DEFERRED")
		}
		// Converting to Long before multiplying avoids Int overflow, and a null size skips the
		// byte check.
		if (width < 1 || height < 1 || width.toLong() * height > ANIMATED_PIXELS ||
			(size != null && size > ANIMATED_BYTES)
		) {
			throw PickerMediaFailure("PICKER_PREVIEW_TOO_LARGE")
		}
	}

	const val HEADER_BYTES = 64 * 1024

	enum class Encoding { STATIC, ANIMATED, MORE }

	// Sniffs the header bytes for GIF, animated WebP (VP8X flag) and APNG (acTL chunk).
	fun encoding(bytes: ByteArray, count: Int): Encoding {
		// A negative count is treated as 0, and fewer than 12 bytes always yields MORE.
		val safe = count.coerceAtLeast(0)
		if (safe < 12) return Encoding.MORE
		fun text(offset: Int, length: Int): String =
			if (safe >= offset + length) String(bytes, offset, length, Charsets.US_ASCII) else ""
		fun u32(offset: Int): Long =
			(0 until 4).fold(0L) { value, i -> (value shl 8) or (bytes[offset + i].toLong() and 0xff) }
		if (text(0, 3) == "GIF") return Encoding.ANIMATED
		if (text(0, 4) != "RIFF" || text(8, 4) != "WEBP") {
			if (bytes[0] == 0x89.toByte() && text(1, 3) == "PNG") {
				var offset = 8
				// PNG chunks follow the 8-byte signature as length, type, data and a 4-byte CRC,
				// hence the step of 12 + length; acTL before IDAT means animated.
				while (offset + 8 <= safe) {
					val length = u32(offset)
					when (text(offset + 4, 4)) {
						"acTL" -> return Encoding.ANIMATED
						"IDAT", "IEND" -> return Encoding.STATIC
					}
					// An oversized chunk or one running past the bytes read returns MORE instead
					// of reading out of bounds.
					if (length > HEADER_BYTES.toLong() || offset + 12L + length > safe) return Encoding.MORE
					offset += 12 + length.toInt()
				}
				return Encoding.MORE
			}
			// Anything other than GIF, PNG or WebP is treated as static.
			return Encoding.STATIC
		}
		// Byte 20 holds the VP8X flags, so 21 bytes are needed.
		if (safe < 21) return Encoding.MORE
		if (text(12, 4) == "VP8X" && (bytes[20].toInt() and 0x02) != 0) return Encoding.ANIMATED
		return Encoding.STATIC
	}
}
