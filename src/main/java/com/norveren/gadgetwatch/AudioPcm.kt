/*
 * Converts a RIFF WAVE byte array into signed 8-bit mono samples at 8 kHz. fromWave walks the
 * chunk list to find the format and the sample data, and downmixes each frame through the local
 * sample function. It then skips leading near-silence, box-averages source frames into output
 * samples, and normalizes and fades the result. The speed factor sets how many source frames feed
 * each output sample, so faster speech yields fewer samples. Every rejected input throws
 * IllegalArgumentException from require.
 */
package com.norveren.gadgetwatch

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt

internal object AudioPcm {
    fun fromWave(bytes: ByteArray, speed: Float = 1F, preview: Boolean = true): ByteArray {
        require(bytes.size in 44..8_000_000) { "Speech audio is empty or too large." }
        require(speed.isFinite() && speed in 0.7F..1.3F)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.tag(0) == "RIFF" && bytes.tag(8) == "WAVE") { "Unsupported speech audio." }
        var format = 0; var channels = 0; var rate = 0; var bits = 0; var data = -1; var dataSize = 0
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val size = buffer.getInt(offset + 4)
            // A declared size that reaches past the array end stops parsing here, so every chunk
            // body read below lies inside bytes.
            require(size >= 0 && size <= bytes.size - offset - 8) { "Incomplete speech audio." }
            val id = bytes.tag(offset); val body = offset + 8
            when (id) {
                "fmt " -> {
                    require(size >= 16)
                    format = buffer.getShort(body).toInt(); channels = buffer.getShort(body + 2).toInt()
                    rate = buffer.getInt(body + 4); bits = buffer.getShort(body + 14).toInt()
                }
                "data" -> { data = body; dataSize = size }
            }
            // Chunks are padded to an even length.
            offset += 8 + size + (size and 1)
        }
        require(channels in 1..2 && rate in 8_000..96_000 && data >= 0 &&
            ((format == 1 && bits in listOf(8, 16)) || (format == 3 && bits == 32))) { "Unsupported speech format." }
        // This is the number of source frames consumed per second of output: speed 1.2 at 16,000
        // Hz gives 19,200, so the output holds 8,000/19,200 of the remaining frames.
        val target = (rate * speed).roundToInt().toLong()
        val bytesPerSample = bits / 8; val frameSize = channels * bytesPerSample
        require(dataSize % frameSize == 0); val frames = dataSize / frameSize
        require(frames > 0); fun sample(frame: Int): Float {
            var sum = 0F
            for (channel in 0 until channels) {
                // Clamping the frame index keeps every read inside the data chunk, whatever index
                // the caller passes.
                val at = data + frame.coerceIn(0, frames - 1) * frameSize + channel * bytesPerSample
                sum += when (format) {
                    3 -> buffer.getFloat(at).also { require(it.isFinite()) }.coerceIn(-1F, 1F)
                    else -> if (bits == 16) buffer.getShort(at) / 32768F else ((bytes[at].toInt() and 255) - 128) / 128F
                }
            }
            return sum / channels
        }
        var start = 0
        // The loop stops at frames - 1, so at least one frame remains even when the whole clip is
        // below the threshold.
        while (start < frames - 1 && abs(sample(start)) < 0.003F) start++
        val converted = ((frames - start) * 8_000L / target).toInt()
        require(preview || converted <= 1_600_000) { "Speech section is too long. Try a faster voice." }
        // Previews are capped at 32,000 samples, which is four seconds at 8 kHz.
        val output = if (preview) minOf(converted, 32_000) else converted
        require(output > 0) { "No speech audio was generated." }
        // Resample to 8 kHz by averaging the source frames that fall into each output sample.
        val smooth = FloatArray(output) { index ->
            val first = start + (index.toLong() * target / 8_000L).toInt()
            // With target 22,050, index 0 averages frames start to start+2 and index 1 averages
            // start+2 to start+5. The first + 1 floor keeps at least one frame when target drops
            // below 8,000 at slow speeds.
            val last = maxOf((frames).coerceAtMost(start + ((index + 1L) * target / 8_000L).toInt()), first + 1)
            var sum = 0F
            for (frame in first until last) sum += sample(frame)
            sum / (last - first)
        }
        val peak = smooth.maxOf { abs(it) }
        require(peak > 0.001F) { "No audible speech was generated." }
        // The peak is scaled to 0.9, but the gain never exceeds 3: a peak of 0.5 gives 1.8, and a
        // peak of 0.2 gives 3.
        val gain = minOf(3F, 0.9F / peak)
        // A linear 80-sample fade is applied at both ends: the first and last samples are 0, and
        // sample 40 is at half level.
        val result = ByteArray(output) { index ->
            val fade = minOf(1F, minOf(index / 80F, (output - 1 - index) / 80F))
            (smooth[index] * gain * fade * 127F).roundToInt().coerceIn(-127, 127).toByte()
        }
        require(result.any { it != 0.toByte() }) { "No audible speech was generated." }
        return result
    }

    private fun ByteArray.tag(offset: Int) = decodeToString(offset, offset + 4)
}
