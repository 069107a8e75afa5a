/*
 * Turns a short text into WAV bytes through one of several hosted speech services, chosen from the
 * configuration. synthesize checks the service, voice, text and saved key, builds the request body
 * and address for that service, posts it, and reads the reply under a size limit with readBounded.
 * Raw PCM replies are wrapped by pcmWave, and JSON replies have their base64 audio decoded. Every
 * outcome is either a checked WAV byte array or a SpeechFailure with a message for the user.
 */
package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class HostedSpeechClient(http: HttpClient, private val secrets: Secrets) {
    /**
     * A separate client on the given engine. With redirects off and expectSuccess false, 3xx and
     * error replies reach checkStatus as plain status codes instead of being followed or thrown.
     */
    private val client = HttpClient(http.engine) {
        followRedirects = false
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 35_000
        }
    }
    fun close() = client.close()

    /**
     * The catch order matters: TimeoutCancellationException is a CancellationException, so it must
     * be caught first to become a timeout message. Other cancellations and SpeechFailure pass
     * through unchanged, and any other exception, such as a JSON or base64 parse error, becomes a
     * generic failure.
     */
    suspend fun synthesize(text: String, config: Config) = try {
        withTimeout(40_000) {
            // A service id of "android" is rejected just like an unknown id, so only hosted
            // services get past this point.
            val service = SpeechCatalog.find(config.speechProvider)?.takeIf { it.id != "android" }
                ?: throw SpeechFailure("Choose a hosted speech service in Listening settings.")
            if (!SpeechCatalog.validVoice(service.id, config.hostedVoice)) throw SpeechFailure("Choose a voice for ${service.label} in Listening settings.")
            // A NUL character is rejected along with blank text and text over 600 characters.
            if (text.isBlank() || text.length > 600 || text.contains('\u0000')) throw SpeechFailure("The speech text is empty or too long.")
            val key = secrets.get(service.id)?.takeIf { it.isNotBlank() }
                ?: throw SpeechFailure("Save a ${service.label} key in Listening settings, then try again.")
            // Generated for every request, but only the array-bodied default branch sends it and
            // later matches the reply against it.
            val taskUuid = UUID.randomUUID().toString()
            val body = when (service.id) {
                "mistral" -> buildJsonObject { put("model", service.model); put("input", text); put("voice_id", config.hostedVoice); put("response_format", "wav"); put("stream", false) }
                "elevenlabs" -> buildJsonObject { put("model_id", service.model); put("text", text) }
                "openai" -> buildJsonObject { put("model", service.model); put("input", text); put("voice", config.hostedVoice); put("response_format", "pcm"); put("instructions", "Speak clearly and naturally, in a warm conversational tone.") }
                else -> buildJsonArray { add(buildJsonObject {
                    put("taskType", "audioInference"); put("taskUUID", taskUuid); put("model", service.model); put("outputType", "base64Data")
                    put("outputFormat", "WAV"); put("deliveryMethod", "sync"); put("numberResults", 1)
                    // A one-character text gets a period added, so "A" is sent as "A.".
                    putJsonObject("speech") { put("text", if (text.length == 1) "$text." else text); put("voice", config.hostedVoice) }
                }) }
            }
            val url = when (service.id) { "mistral" -> "https://api.mistral.ai/v1/audio/speech"; "elevenlabs" -> "https://api.elevenlabs.io/v1/text-to-speech/${config.hostedVoice}?output_format=pcm_24000"; "openai" -> "https://api.openai.com/v1/audio/speech"; else -> "https://api.runware.ai/v1" }
            client.preparePost(url) {
                // One service takes its key in an xi-api-key header; all the others use a bearer
                // token.
                if (service.id == "elevenlabs") header("xi-api-key", key) else bearerAuth(key)
                contentType(ContentType.Application.Json); setBody(body.toString())
            }.execute { response ->
                checkStatus(response.status.value, service.label)
                val pcm = service.id in setOf("openai", "elevenlabs")
                // Only the two raw-PCM services have their content type checked. Parameters are
                // dropped first, so "audio/pcm; rate=24000" passes as "audio/pcm".
                if (pcm && response.contentType()?.withoutParameters()?.toString().orEmpty() !in setOf("audio/pcm", "audio/L16", "application/octet-stream")) throw SpeechFailure("The speech service returned an unsupported audio format.")
                // PCM replies are capped at MAX_AUDIO. JSON replies get the larger MAX_JSON
                // because the audio inside them is base64 text.
                val raw = readBounded(response, if (pcm) MAX_AUDIO else MAX_JSON)
                val wav = when (service.id) {
                    "openai", "elevenlabs" -> pcmWave(raw)
                    "mistral" -> {
                        val encoded = Json.parseToJsonElement(raw.decodeToString()).jsonObject["audio_data"]?.jsonPrimitive?.contentOrNull
                            ?: throw SpeechFailure("Mistral did not return audio data. Try again later.")
                        Base64.getDecoder().decode(encoded)
                    }
                    else -> {
                        val root = Json.parseToJsonElement(raw.decodeToString()).jsonObject
                        if ((root["errors"] as? JsonArray)?.isNotEmpty() == true) throw SpeechFailure("Runware could not generate this voice. Check your key, credit and model access.")
                        val resultData = root["data"] as? JsonArray ?: throw SpeechFailure("Runware did not return completed speech. Try again; no automatic retry was sent.")
                        // Exactly one finished audio task with our UUID is accepted.
                        val result = resultData.mapNotNull { item -> item as? JsonObject }.singleOrNull { it["taskUUID"]?.jsonPrimitive?.contentOrNull == taskUuid && it["taskType"]?.jsonPrimitive?.contentOrNull == "audioInference" }
                            ?: throw SpeechFailure("Runware did not return completed speech. Try again; no automatic retry was sent.")
                        val encoded = result["audioBase64Data"]?.jsonPrimitive?.contentOrNull
                            ?: throw SpeechFailure("Runware did not return audio data. Try another voice.")
                        Base64.getDecoder().decode(encoded)
                    }
                }
                // Every branch, decoded base64 included, must hold at least a 44-byte header,
                // start with RIFF, have WAVE at bytes 8 to 11, and be no larger than 8,000,000
                // bytes.
                if (wav.size in 44..8_000_000 && wav.copyOfRange(0, 4).contentEquals("RIFF".encodeToByteArray()) && wav.copyOfRange(8, 12).contentEquals("WAVE".encodeToByteArray())) wav else throw SpeechFailure("The speech service returned invalid audio.")
            }
        }
    } catch (_: TimeoutCancellationException) { throw SpeechFailure("Speech generation timed out. Try again; no automatic retry was sent.") } catch (error: CancellationException) { throw error } catch (error: SpeechFailure) { throw error } catch (_: Exception) { throw SpeechFailure("Speech generation failed. Check your connection and speech service settings.") }

    private fun checkStatus(status: Int, label: String) {
        // Redirects get their own message without an HTTP code, and 402 and 429 share one message
        // about limits.
        if (status !in 200..299) throw SpeechFailure(when (status) { 401 -> "$label rejected the speech key. Check the saved key. (HTTP $status)"; 402, 429 -> "$label speech is limited. Check credit, billing and rate limits. (HTTP $status)"; 403 -> "$label did not allow this speech request. Check permissions or try different text. (HTTP $status)"; 404 -> "$label could not find this voice or model. Choose a voice available to your account. (HTTP $status)"; in 300..399 -> "$label redirected the speech request. Nothing was forwarded."; else -> "$label speech is unavailable. Check model access or try again later. (HTTP $status)" })
    }

    private suspend fun readBounded(response: HttpResponse, limit: Int): ByteArray {
        // A missing Content-Length counts as 0, so those replies are checked only by the streaming
        // loop below.
        if ((response.contentLength() ?: 0L) > limit) throw SpeechFailure("The speech response is too large.")
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); val channel = response.bodyAsChannel()
        while (true) {
            // Each read asks for at most one byte past the limit, so overflow is caught without
            // reading far past it. For example, with a limit of 10 and 8 bytes held, it asks for
            // 3; if 3 arrive, 11 > 10 and it fails.
            val read = channel.readAvailable(buffer, 0, minOf(buffer.size, limit - output.size() + 1))
            if (read < 0) return output.toByteArray(); if (output.size() + read > limit) throw SpeechFailure("The speech response is too large."); output.write(buffer, 0, read)
        }
    }
    /**
     * In pcmWave the RIFF size field is the total length minus 8: 1,000 PCM bytes give a
     * 1,044-byte file with 1,036 in that field. The byte rate of 48,000 is 24,000 samples × 2
     * bytes, and the block align is 2. Odd or empty input is refused because 16-bit samples need
     * whole byte pairs.
     */
    companion object {
        /**
         * Equals 44 plus the 7,999,956-byte PCM cap in pcmWave, so the largest wrapped PCM just
         * passes the size check in synthesize.
         */
        const val MAX_AUDIO = 8_000_000
        /**
         * Base64 grows data by 4/3, so 8,000,000 audio bytes become about 10,666,668 characters,
         * which fits under this limit.
         */
        private const val MAX_JSON = 11_000_000

        // Wraps 16-bit mono 24 kHz PCM in a WAV header.
        internal fun pcmWave(pcm: ByteArray) = if (pcm.isEmpty() || pcm.size % 2 != 0 || pcm.size > 7_999_956) throw SpeechFailure("The speech service returned incomplete audio.") else ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".encodeToByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".encodeToByteArray()).putInt(16).putShort(1).putShort(1).putInt(24_000).putInt(48_000).putShort(2).putShort(16).put("data".encodeToByteArray()).putInt(pcm.size).put(pcm).array()
    }
}
