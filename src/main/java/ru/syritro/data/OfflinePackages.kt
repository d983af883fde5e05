package ru.syritro.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest

internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // This is checked before writing, so the buffer never holds more than limit bytes.
        require(output.size() + read <= limit) { "Каталог слишком большой" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Lowercase zero-padded hex, the form parse expects for sha256.
 */
internal fun MessageDigest.hex() = digest().joinToString("") { "%02x".format(it) }
