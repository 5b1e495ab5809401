package com.dralera.background_downloader

/** The states of a task that a status update reports. */
enum class TaskStatus { enqueued, running, complete, failed, canceled, paused }
