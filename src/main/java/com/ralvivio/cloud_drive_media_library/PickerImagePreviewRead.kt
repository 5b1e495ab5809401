/*
 * Opens content URIs for one cancellable preview read and tracks each descriptor and stream it
 * opens. The cancel listener can then close all of them from another thread. withStream opens a
 * descriptor and a stream, runs the work, and releases both afterwards. close shuts everything
 * down and detaches the listener.
 */
package com.ralvivio.cloud_drive_media_library

import android.content.ContentResolver
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.CancellationSignal
import java.io.Closeable
import java.io.InputStream
import java.util.Collections
import java.util.IdentityHashMap

internal class PickerImagePreviewRead(
	private val resolver: ContentResolver,
	private val signal: CancellationSignal
) : Closeable {
	private val lock = Any()
	/**
	 * Resources are tracked by identity rather than by equals.
	 */
	private val resources = Collections.newSetFromMap(IdentityHashMap<Closeable, Boolean>())
	/**
	 * Once this is set, attach rejects every new resource.
	 */
	private var closed = false

	init {
		signal.setOnCancelListener { closeResources() }
	}

	fun descriptor(uri: Uri): AssetFileDescriptor {
		signal.throwIfCanceled()
		val descriptor = resolver.openAssetFileDescriptor(uri, "r", signal)
			?: throw PickerMediaFailure("ASSET_NOT_FOUND")
		return attach(descriptor)
	}

	fun <T> withStream(uri: Uri, work: (InputStream) -> T): T {
		val descriptor = descriptor(uri)
		var stream: InputStream? = null
		try {
			stream = attach(descriptor.createInputStream())
			// Cancellation is checked again after the stream is opened.
			signal.throwIfCanceled()
			return work(stream)
		} finally {
			// The stream is released before its descriptor, whether work returns or throws.
			stream?.let(::release)
			release(descriptor)
		}
	}

	// Tracks the resource for cancellation, or closes it at once if already cancelled.
	private fun <T : Closeable> attach(resource: T): T {
		val reject = synchronized(lock) {
			// The check and the add share the lock, so either the cancel listener sees the
			// resource or attach sees closed.
			if (closed || signal.isCanceled) true else false.also { resources.add(resource) }
		}
		if (reject) {
			runCatching { resource.close() }
			// This throws OperationCanceledException if the signal was cancelled; a plain close
			// leads to CANCELLED instead.
			signal.throwIfCanceled()
			throw PickerMediaFailure("CANCELLED")
		}
		return resource
	}

	private fun release(resource: Closeable) {
		synchronized(lock) { resources.remove(resource) }
		runCatching { resource.close() }
	}

	private fun closeResources() {
		val owned = synchronized(lock) {
			closed = true
			// The list is copied and cleared under the lock, and the resources are closed outside
			// it.
			resources.toList().also { resources.clear() }
		}
		owned.forEach { runCatching { it.close() } }
	}

	override fun close() {
		closeResources()
		signal.setOnCancelListener(null)
	}
}
