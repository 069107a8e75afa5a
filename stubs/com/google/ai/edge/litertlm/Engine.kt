/*
 * Stands in for the LiteRT-LM inference engine (com.google.ai.edge.litertlm), which can't run a
 * model here: only the members com.norveren.localmodels uses. It reads the model file it is given
 * and computes its reply from the prompt and that file.
 */
package com.google.ai.edge.litertlm

import java.io.File
import java.io.IOException
import java.security.MessageDigest

class EngineConfig(val modelPath: String)

class Message(private val text: String) {
    override fun toString(): String = text
}

class Engine(private val config: EngineConfig) : AutoCloseable {
    private var model: ByteArray? = null

    fun initialize() {
        val bytes = File(config.modelPath).readBytes()
        if (bytes.isEmpty()) throw IOException("Not a model file: ${config.modelPath}")
        model = bytes
    }

    fun createConversation(): Conversation = Conversation(checkNotNull(model) { "Engine is not initialized." })

    override fun close() {
        model = null
    }
}

class Conversation internal constructor(private val model: ByteArray) : AutoCloseable {
    fun sendMessage(text: String): Message {
        val id = MessageDigest.getInstance("SHA-256").digest(model).take(4).joinToString("") { "%02x".format(it) }
        val question = text.lines().lastOrNull { it.startsWith("user: ") }?.removePrefix("user: ") ?: text.trim()
        return Message("Model $id (${model.size} bytes) answers \"${question.take(200)}\" from ${text.length} characters of prompt.")
    }

    override fun close() = Unit
}
