/*
 * The two directions each scope keeps a separate rate policy for.
 */
package com.dralera.background_downloader

enum class TransferRateDirection { UPLOAD, DOWNLOAD }
