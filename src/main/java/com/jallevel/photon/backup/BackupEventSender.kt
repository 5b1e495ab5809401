package com.jallevel.photon.backup

/** Sends one event to Dart; [reply] gets true only when Dart handled it. */
fun interface BackupEventSender {
    fun send(method: String, arguments: Any?, reply: (Boolean) -> Unit)
}
