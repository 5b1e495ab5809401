package com.ralvivio.cloud_drive_media_library

/**
 * 导出层元数据快照。
 */
internal data class ExportMetadata(
    val filename: String,
    val sizeBytes: Long,
    val modifiedAtMs: Long?,
    val mimeType: String?
)
