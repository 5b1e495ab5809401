package com.dralera.background_downloader

/** A failure that the plug-in answers as a method-channel error with this code and details. */
internal class MethodCallException(
    val code: String,
    message: String?,
    val details: Any?,
) : Exception(message)
