/*
 * Fixed set of error codes. Each wire string matches its constant's name but is stored separately,
 * so renaming a constant keeps the transmitted value unchanged.
 */
package com.ralvivio.cloud_drive_media_library

/**
 * 稳定错误码，[wire] 为对外传输的字符串。
 */
enum class MediaLibraryErrorCode(val wire: String) {
    PERMISSION_DENIED("PERMISSION_DENIED"),
    ASSET_NOT_FOUND("ASSET_NOT_FOUND"),
    CLOUD_DOWNLOAD_FAILED("CLOUD_DOWNLOAD_FAILED"),
    EXPORT_FAILED("EXPORT_FAILED"),
    IO_TEMPORARY("IO_TEMPORARY"),
    CANCELLED("CANCELLED"),
    UNSUPPORTED("UNSUPPORTED"),
}
