/*
 * Loads a speech WAV file into PCM bytes, first rejecting sizes outside 44 to 2,000,000 bytes.
 */
package com.norveren.gadgetwatch

import java.io.File

internal suspend fun readPreviewPcm(file: File): ByteArray {
    val size = file.length()
    require(size in 44L..2_000_000L) { "Speech audio is empty or too large." }
    return AudioPcm.fromWave(file.readBytes())
}
