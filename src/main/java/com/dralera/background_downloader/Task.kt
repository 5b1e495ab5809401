package com.dralera.background_downloader

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * A transfer task as far as rate limiting needs it. The rate-limit fields name the scope and the
 * policy revision the task was created under; all null means the task is not rate limited. A
 * task record's other fields are ignored.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonIgnoreUnknownKeys
data class Task(
    val taskId: String,
    val taskType: String,
    val rateLimitAccountId: String? = null,
    val rateLimitAccountGeneration: Long? = null,
    val rateLimitPolicyRevision: Long? = null,
) {
    fun isUploadTask(): Boolean = taskType == "UploadTask" || taskType == "UriUploadTask"
}
