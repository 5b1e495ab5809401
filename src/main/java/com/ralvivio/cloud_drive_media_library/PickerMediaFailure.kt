/*
 * Exception carrying the string code the picker channel reports.
 */
package com.ralvivio.cloud_drive_media_library

internal class PickerMediaFailure(val code: String, message: String? = null) : Exception(message)
