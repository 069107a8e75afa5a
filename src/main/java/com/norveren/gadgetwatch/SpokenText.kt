/*
 * Strips Markdown from text for speech with ordered regex replacements, then builds a short
 * preview or splits the result into bounded chunks.
 */
package com.norveren.gadgetwatch

/**
 * Converts assistant Markdown into plain text suitable for speech.
 */
object SpokenText {
    const val TEST = "Your wrist communicator is ready. Ask away."

    fun plain(text: String): String {
        // Order matters: fenced code goes before backticks are stripped, and numbered citation
        // links are dropped before other links keep their text.
        return text
            .replace(Regex("```[\\s\\S]*?```"), " Code example omitted. ")
            .replace(Regex("!\\[[^]]*]\\([^)]*\\)"), "")
            .replace(Regex("\\[\\d+]\\(<https?://[^>]*>\\)"), "")
            .replace(Regex("\\[([^]]+)]\\([^)]*\\)"), "$1")
            .replace(Regex("https?://\\S+"), " link ")
            .replace(Regex("(?m)^\\s{0,3}(#{1,6}|>|[-*+])\\s+"), "")
            .replace(Regex("[*_`~]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    fun preview(text: String): String {
        val cleaned = plain(text)
        if (cleaned.length <= 70) return cleaned
        // Uses 69 characters when index 69 opens a surrogate pair, so a pair is never split.
        val slice = cleaned.take(if (cleaned[69].isHighSurrogate()) 69 else 70)
        return slice.substringBeforeLast(' ', slice).trimEnd() + "."
    }

    fun chunks(text: String, limit: Int = 3000): List<String> {
        require(limit >= 2)
        val cleaned = plain(text)
        val output = mutableListOf<String>()
        var rest = cleaned
        while (rest.isNotEmpty()) {
            var end = minOf(limit, rest.length)
            if (end < rest.length) {
                val boundary = rest.lastIndexOf(' ', end)
                // Breaks at a space only past half the limit; for example, with limit 10 and the
                // last space at index 3, the cut stays at 10.
                if (boundary > limit / 2) end = boundary
                if (end > 0 && rest[end - 1].isHighSurrogate()) end--
            }
            output += rest.take(end)
            // Removes the space left at the split point.
            rest = rest.drop(end).trimStart()
        }
        return output
    }
}
