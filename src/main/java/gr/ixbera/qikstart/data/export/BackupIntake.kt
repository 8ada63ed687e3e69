package gr.ixbera.qikstart.data.export

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** A picked backup file: its text, or why it was refused before being parsed. */
sealed class BackupIntake {
    data class Text(val text: String) : BackupIntake()
    data class Refused(val reason: String) : BackupIntake()

    companion object {
        /** Far above any real backup; a larger file is refused rather than read into memory. */
        const val MAX_BYTES = 64L * 1024 * 1024
        private const val TOO_LARGE = "That file is too large to be a QikStart backup."

        /** Reads [stream] (closing it) as UTF-8; [size] is the file's length when known. */
        fun read(stream: InputStream, size: Long?): BackupIntake {
            if (size != null && size > MAX_BYTES) return Refused(TOO_LARGE).also { stream.close() }
            val out = ByteArrayOutputStream()
            stream.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    if (out.size() > MAX_BYTES) return Refused(TOO_LARGE)
                }
            }
            val text = out.toString(Charsets.UTF_8.name())
            return if (text.isBlank()) Refused("That file is empty.") else Text(text)
        }
    }
}
