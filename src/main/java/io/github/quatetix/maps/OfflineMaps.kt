/*
 * Small helpers for offline map downloads and storage: bounded stream reads, checks on a resumed
 * download, atomic JSON writes and size labels.
 */
package io.github.quatetix.maps

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject

internal fun readBounded(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(32 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Throws once the running total would pass limit; exactly limit bytes is accepted, and
        // empty input gives an empty array.
        if (output.size() + read > limit) throw IllegalArgumentException("Resource exceeds size limit")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

internal fun validatedDownloadOffset(
    status: Int,
    offset: Long,
    total: Long,
    expected: String?,
    received: String?,
    range: String?,
): Long {
    require(total in 512L..OfflineStore.MAX_PACK_BYTES &&
        offset in 0 until total) { "Invalid download size." }
    require(expected == null || received == expected) {
        "Map changed during download. Check its size again and retry."
    }
    require(status == 200 || (status == 206 && offset > 0L)) {
        "Map download unavailable (HTTP $status). Your partial download is retained."
    }
    require(status != 206 ||
        range == "bytes $offset-${total - 1}/$total") {
        "Map changed while resuming. Pause and retry."
    }
    // A 200 restarts from byte 0 even when resuming. A 206 for offset 1000 of 5000 needs the range
    // bytes 1000-4999/5000 and returns 1000.
    return if (status == 200) 0L else offset
}

internal fun AtomicFile.atomicJson(json: JSONObject, file: AtomicFile = this) {
    val stream = file.startWrite()
    try {
        stream.write(json.toString().toByteArray(Charsets.UTF_8))
        file.finishWrite(stream)
    } catch (error: Exception) {
        // Discards the temporary write so the previous file stays in place, then rethrows.
        file.failWrite(stream)
        throw error
    }
}

internal fun Long.byteText(bytes: Long = this): String = when {
    bytes >= 1_073_741_824L -> String.format(Locale.getDefault(), "%.1f GB", bytes / 1_073_741_824.0)
    // Megabytes and kilobytes are truncated: 5,000,000 gives 4 MB and 1,023 gives 0 KB.
    bytes >= 1_048_576L -> "${bytes / 1_048_576} MB"
    else -> "${bytes / 1024} KB"
}
