package com.norveren.localmodels

/** A failure of an on-phone model; its message is shown to the user. */
class LocalModelFailure(message: String) : Exception(message)

/** The on-phone answer sources and the limits of what they take. */
object LocalModelPolicy {
    val providers = setOf("local-nano", "local-gemma")

    /** The prompt an on-phone model gets: one "role: content" line group per message. */
    internal fun prompt(messages: List<Pair<String, String>>): String =
        messages.joinToString("") { (role, content) -> "$role: $content\n" }

    /** Returns the prompt's UTF-8 size; throws for a conversation an on-phone model can't take. */
    fun validate(messages: List<Pair<String, String>>): Int {
        if (messages.none { it.first == "user" }) throw LocalModelFailure("Ask a question to use the on-phone model.")
        val size = prompt(messages).encodeToByteArray().size
        if (size > 6000) throw LocalModelFailure("This conversation is too long for the on-phone model. Start a new conversation.")
        return size
    }
}
