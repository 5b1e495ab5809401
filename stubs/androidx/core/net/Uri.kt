// Stand-in for androidx.core.net's Uri extensions (androidx.core, served only by Google's
// repository): Uri.toFile hands on to java.io.File for the URI's path.
@file:JvmName("UriKt")

package androidx.core.net

import android.net.Uri
import java.io.File

/** The file of a `file:` URI; any other scheme is refused. */
fun Uri.toFile(): File {
  require(scheme == "file") { "Uri lacks 'file' scheme: $this" }
  return File(requireNotNull(path) { "Uri path is null: $this" })
}
