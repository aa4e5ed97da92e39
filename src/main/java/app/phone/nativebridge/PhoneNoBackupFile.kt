/*
 * Reads, replaces and deletes one file in the no-backup directory. Writes go to a sibling ".next"
 * file that is then renamed over the target, and read returns null when the file is missing or
 * unreadable.
 */
package app.phone.nativebridge

import android.content.Context
import java.io.File

class PhoneNoBackupFile(context: Context, name: String) {
  private val file = File(context.noBackupFilesDir, name)

  fun read(): ByteArray? =
    runCatching { file.takeIf(File::isFile)?.readBytes() }.getOrNull()

  fun write(bytes: ByteArray) {
    val next = File(file.parentFile, "${file.name}.next")
    next.writeBytes(bytes)
    if (!next.renameTo(file)) {
      throw IllegalStateException("Phone could not save device data.")
    }
  }

  fun delete() {
    file.delete()
  }
}
