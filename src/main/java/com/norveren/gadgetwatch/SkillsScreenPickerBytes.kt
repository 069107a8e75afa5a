package com.norveren.gadgetwatch

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream

// Stops reading once more than 5 MiB is buffered, so oversized files can be rejected by the caller.
internal fun readPickedBytes(context: Context, uri: Uri): ByteArray = context.contentResolver.openInputStream(uri).use { input ->
    requireNotNull(input) { "File could not open" }
    // The size check runs before each read, so a file over 5 MiB yields up to 5 MiB plus 8 KiB,
    // never exactly 5 MiB.
    ByteArrayOutputStream().apply { val buffer = ByteArray(8 * 1024); while (size() <= 5 * 1024 * 1024) { val read = input.read(buffer); if (read < 0) break; write(buffer, 0, read) } }.toByteArray()
}
