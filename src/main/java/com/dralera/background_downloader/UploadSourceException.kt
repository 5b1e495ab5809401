/*
 * Carries a string code as the message of an IOException, with an optional cause.
 */
package com.dralera.background_downloader

import java.io.IOException

internal class UploadSourceException(
    val code: String,
    cause: Throwable? = null,
) : IOException(code, cause)
