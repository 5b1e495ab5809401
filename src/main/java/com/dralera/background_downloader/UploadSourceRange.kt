package com.dralera.background_downloader

/** Bounded source byte interval. */
internal data class UploadSourceRange(val offset: Long, val length: Long)
