package com.dralera.background_downloader

/** Shared storage locations that a picker can start in. */
enum class SharedStorage { downloads, images, video, audio, files, external }
