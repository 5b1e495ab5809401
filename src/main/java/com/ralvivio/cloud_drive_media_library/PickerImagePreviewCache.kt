/*
 * Keeps preview images in a disk cache whose size is capped by maxBytes. A write starts with
 * begin, which reserves space, evicts the least recently used unleased images and returns a
 * .partial file, and ends with commit, which moves that file to its .image name, or with abort.
 * Leases map a request id to a file's canonical path with its owner and asset, and ownedFiles
 * records which owners use each path. trim, invalidate and removeCorrupt all leave leased paths on
 * disk. All public methods share the instance lock, which guards the three maps, and stray
 * .partial files are deleted at construction.
 */
package com.ralvivio.cloud_drive_media_library

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap

internal class PickerImagePreviewCache(
	private val directory: File,
	private val maxBytes: Long = PickerImagePreviewPolicy.DISK_BYTES
) {
	/**
	 * A lease on a path keeps that file from being deleted by trim, invalidate and removeCorrupt.
	 */
	private data class Lease(val path: String, val owner: String, val asset: String)

	private val leases = mutableMapOf<String, Lease>()
	/**
	 * Bytes reserved per id by begin; trim counts them as used until commit or abort removes them.
	 */
	private val reservations = mutableMapOf<String, Long>()
	/**
	 * Canonical path to owner to asset; several owners can share one file because the key alone
	 * names it.
	 */
	private val ownedFiles = mutableMapOf<String, MutableMap<String, String>>()

	init {
		directory.mkdirs()
		directory.listFiles()?.filter { it.extension == "partial" }?.forEach { it.delete() }
	}

	@Synchronized
	fun cached(key: String, id: String, owner: String, asset: String): File? {
		val file = destination(key)
		if (!file.isFile || file.length() <= 0L) return null
		// Refreshing the timestamp marks the file as recently used, because trim evicts the oldest
		// lastModified first.
		file.setLastModified(System.currentTimeMillis())
		leases[id] = Lease(file.canonicalPath, owner, asset)
		ownedFiles.getOrPut(file.canonicalPath) { mutableMapOf() }[owner] = asset
		return file
	}

	@Synchronized
	fun begin(id: String, maximumBytes: Long): File {
		if (id in reservations) {
			throw PickerMediaFailure("PICKER_PREVIEW_BUSY")
		}
		if (!directory.exists() && !directory.mkdirs()) {
			throw PickerMediaFailure("IO_TEMPORARY")
		}
		// This reservation is not yet in reservations, so its budget is passed to trim as
		// required.
		trim(maximumBytes)
		reservations[id] = maximumBytes
		return partial(id).also { it.delete() }
	}

	@Synchronized
	fun commit(key: String, id: String, owner: String, asset: String): File {
		// A missing reservation means abort ran or begin never did, and it is reported as
		// CANCELLED.
		val reserved = reservations[id] ?: throw PickerMediaFailure("CANCELLED")
		val source = partial(id)
		// The size must be in (0, reserved]; for example, a 1200-byte partial against a 1000-byte
		// reservation fails.
		if (!source.isFile || source.length() <= 0L || source.length() > reserved) {
			throw PickerMediaFailure("PICKER_PREVIEW_TOO_LARGE")
		}
		val destination = destination(key)
		// If the same key was already committed, the existing image is kept and this download is
		// discarded.
		if (destination.isFile && destination.length() > 0L) {
			source.delete()
		} else if (!source.renameTo(destination)) {
			throw PickerMediaFailure("IO_TEMPORARY")
		}
		// The reservation is dropped only once the image is in place, so its space stays counted
		// until then.
		reservations.remove(id)
		leases[id] = Lease(destination.canonicalPath, owner, asset)
		ownedFiles.getOrPut(destination.canonicalPath) { mutableMapOf() }[owner] = asset
		destination.setLastModified(System.currentTimeMillis())
		return destination
	}

	@Synchronized
	fun abort(id: String) {
		reservations.remove(id)
		partial(id).delete()
	}

	@Synchronized
	fun release(id: String) {
		leases.remove(id)
	}

	@Synchronized
	fun invalidate(owner: String, asset: String?) {
		// A null asset matches every asset of the owner.
		leases.filterValues { it.owner == owner && (asset == null || it.asset == asset) }.keys
			.forEach { leases.remove(it) }
		ownedFiles.filterValues { it[owner] != null && (asset == null || it[owner] == asset) }.keys
			.toList().forEach { path ->
				val assetsByOwner = ownedFiles[path]
				assetsByOwner?.remove(owner)
				// Files still referenced by a lease are kept on disk.
				if (leases.values.none { it.path == path }) {
					File(path).delete()
					ownedFiles.remove(path)
				}
			}
	}

	@Synchronized
	fun clearLeases() {
		// Files stay on disk, but because ownership is forgotten, a later invalidate no longer
		// deletes them.
		leases.clear()
		ownedFiles.clear()
	}

	@Synchronized
	fun removeCorrupt(file: File) {
		// Only files directly in the cache directory that are not leased are deleted.
		if (file.canonicalFile.parentFile == directory.canonicalFile &&
			leases.values.none { it.path == file.canonicalPath }
		) {
			file.delete()
		}
	}

	private fun destination(key: String): File =
		File(directory, "${PickerThumbnailCache.digest(key)}.image")

	private fun partial(id: String): File =
		File(directory, "${PickerThumbnailCache.digest(id)}.partial")

	// Evicts the least recently used, unleased images until the required space fits.
	private fun trim(required: Long) {
		val files = directory.listFiles()
			?.filter { it.isFile && it.extension == "image" }
			.orEmpty()
		// Example: with 90 MiB of images, 4 MiB reserved and 4 MiB required, the total of 98 MiB
		// exceeds 96 MiB, so the oldest unleased images are deleted until it fits.
		var total = files.sumOf { it.length() } + reservations.values.sum()
		for (file in files.sortedBy { it.lastModified() }) {
			if (total + required <= maxBytes) return
			if (leases.values.any { it.path == file.canonicalPath }) continue
			val length = file.length()
			// Space is only credited when the delete succeeds.
			if (file.delete()) {
				total -= length
				ownedFiles.remove(file.canonicalPath)
			}
		}
		if (total + required > maxBytes) {
			throw PickerMediaFailure("PICKER_PREVIEW_BUSY")
		}
	}
}
