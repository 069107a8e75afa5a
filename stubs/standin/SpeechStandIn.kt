// Stand-in for the hosted speech APIs HostedSpeechClient calls: ElevenLabs, OpenAI and Mistral text to speech (and Runware's audioInference tasks).
// Each answers in its own form: raw 16-bit 24 kHz PCM (ElevenLabs, OpenAI), base64 WAV in JSON (Mistral, Runware). The audio is a tone per
// character of the text, so it grows with the text and its pitch follows the characters; a missing or wrong key gets the API's 401.
package standin

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 16-bit mono samples at 24 kHz: 40 ms of tone per character, its pitch from the character, silence for spaces. */
private fun speechPcm(text: String): ByteArray {
    val out = ByteBuffer.allocate(text.length * 1920).order(ByteOrder.LITTLE_ENDIAN)
    text.forEachIndexed { index, char ->
        val pitch = if (char.isWhitespace()) 0.0 else 180.0 + char.code % 64 * 12
        for (i in 0 until 960) out.putShort((sin(2 * PI * pitch * (index * 960 + i) / 24_000) * 12_000).toInt().toShort())
    }
    return out.array()
}

private fun base64Wave(text: String): String {
    val pcm = speechPcm(text)
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".encodeToByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".encodeToByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(24_000).putInt(48_000).putShort(2).putShort(16)
        .put("data".encodeToByteArray()).putInt(pcm.size).put(pcm).array())
}

private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

private fun speech(call: Call, service: String, key: String?, denial: String, answer: (JsonObject) -> Answer): Answer =
    if (key == null || key != StandIn.keys[service]) Answer.json(401, Json.parseToJsonElement(denial)) else answer(call.json())

internal fun StandIn.speechRoutes() {
    route("api.elevenlabs.io", "/v1/text-to-speech/") { call ->
        speech(call, "elevenlabs", call.headers["xi-api-key"], """{"detail":{"status":"invalid_api_key","message":"Invalid API key"}}""") {
            Answer(200, speechPcm(it.text("text")), "audio/pcm")
        }
    }
    route("api.openai.com", "/v1/audio/speech") { call ->
        speech(call, "openai", call.bearer, """{"error":{"message":"Incorrect API key provided.","type":"invalid_request_error","param":null,"code":"invalid_api_key"}}""") {
            Answer(200, speechPcm(it.text("input")), "audio/pcm")
        }
    }
    route("api.mistral.ai", "/v1/audio/speech") { call ->
        speech(call, "mistral", call.bearer, """{"message":"Unauthorized"}""") {
            Answer.json(200, buildJsonObject { put("audio_data", base64Wave(it.text("input"))) })
        }
    }
}

/** The result of one Runware audioInference task (Runware's /v1 route takes every task type). */
internal fun runwareSpeech(task: JsonObject) = buildJsonObject {
    put("taskType", "audioInference")
    put("taskUUID", task.text("taskUUID"))
    put("audioBase64Data", base64Wave(task["speech"]!!.jsonObject.text("text")))
}
