/*
 * Turns a provider's raw JSON reply into a Reply. finish picks an extractor by the provider key;
 * it builds the visible text and inserts numbered Markdown citation links, filling a shared
 * sources list through addSource. Each branch then scans the same JSON for tool activity,
 * collecting tool labels and throwing ProviderFailure when a web or code tool reports failure.
 * Citation numbers are 1-based positions in that list, so addSource must run before mark for the
 * same index. The text, a shorter marker-free notification, sources, labels and an optional search
 * HTML snippet are then size-limited and returned.
 */
package com.norveren.gadgetwatch

import io.ktor.http.Url
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object ToolReplyParser {
    /**
     * Returns null for a URL that is over 2048 characters, holds control characters or any of < >
     * \ ", fails to parse, is not http or https, has a blank host, or carries user info. Because <
     * and > are rejected, mark can wrap the URL in angle brackets. A blank title falls back to the
     * host, control characters are removed, and the result goes through Providers.truncateUtf8
     * with a limit of 160.
     */
    fun source(title: String, url: String): SourceCitation? {
        if (url.length > 2048 || url.any {
                it.isISOControl() || it in "<>\\\""
            }
        ) return null
        // Parse errors are swallowed and treated as an invalid URL.
        val parsed = runCatching { Url(url) }.getOrNull() ?: return null
        if (parsed.protocol.name !in setOf("https", "http") || parsed.host.isBlank() ||
            parsed.user != null || parsed.password != null
        ) return null
        return SourceCitation(
            Providers.truncateUtf8(title.ifBlank { parsed.host }.filterNot(Char::isISOControl), 160),
            url,
        )
    }

    @Suppress("LongParameterList")
    fun finish(
        provider: String,
        root: JsonObject,
        plain: String,
        extraSources: List<SourceCitation> = emptyList(),
        extraUsed: List<String> = emptyList(),
    ): Reply {
        // The extractor and the tool scans fill sources in place, and its order fixes the citation
        // numbers. used keeps insertion order and drops repeats, so a label reported by several
        // calls or also passed in extraUsed appears once.
        val sources = mutableListOf<SourceCitation>()
        val used = extraUsed.toMutableSet()
        // Each branch first builds the annotated text, which registers inline citations, then
        // scans the JSON for tool labels. An unknown provider gets plain unchanged.
        val annotatedText = when (provider) {
            "openai", "xai" -> fromOpenAi(root, sources).also { _ ->
                root.array("output").forEach { item ->
                    when (item.string("type")) {
                        "web_search_call" -> used += "Web search"
                        "x_search_call" -> used += "X search"
                        "code_interpreter_call" -> used += "Calculations"
                    }
                    // Any search or code tool call with status failed or incomplete aborts the
                    // whole reply instead of returning partial text.
                    if (item.string("type") in setOf(
                            "web_search_call", "x_search_call",
                            "code_interpreter_call",
                        ) && item.string("status") in setOf("failed", "incomplete")
                    ) {
                        throw ProviderFailure(
                            "A selected tool could not finish. No automatic retry was made.",
                        )
                    }
                    (item["action"] as? JsonObject)?.array("sources")?.forEach {
                        // Sources listed under a tool call's action are added after the inline
                        // citations. They get higher numbers and no marker in the text.
                        addSource(sources, it.string("title"), it.string("url"))
                    }
                }
            }

            "anthropic" -> fromAnthropic(root, sources).also { _ ->
                root.array("content").filter { it.string("type") == "server_tool_use" }
                    .forEach {
                        // Only server_tool_use blocks are mapped, and unknown tool names add no
                        // label.
                        when (it.string("name")) {
                            "web_search" -> used += "Web search"
                            "web_fetch" -> used += "Read links"
                            "code_execution", "text_editor_code_execution",
                            "bash_code_execution" -> used += "Calculations"
                        }
                    }
                root.array("content")
                    .filter { it.string("type") in setOf(
                        "web_search_tool_result", "web_fetch_tool_result",
                    ) }
                    .forEach { block ->
                        val error = block["content"] as? JsonObject
                        // A result block whose content is an object with a type ending in _error
                        // aborts the reply. A content array fails the JsonObject cast, so it
                        // passes.
                        if (error?.string("type")?.endsWith("_error") == true) {
                            throw ProviderFailure(
                                "The web tool failed or reached its search limit. Check Tools " +
                                    "and provider access.",
                            )
                        }
                    }
            }

            "gemini" -> fromGemini(root, plain, sources).also { _ ->
                (root.array("candidates").firstOrNull()?.get("groundingMetadata") as? JsonObject)
                    ?.let { metadata ->
                        if (metadata["webSearchQueries"] is JsonArray) used += "Web search"
                        // Maps is reported only when at least one grounding chunk has a maps
                        // entry.
                        if (metadata.array("groundingChunks").any { it["maps"] != null }) {
                            used += "Maps"
                        }
                    }
                // The && short-circuit acts as an if. The label is added only when the first
                // candidate has urlContextMetadata, and the next expression does the same for any
                // part with a codeExecutionResult.
                root.array("candidates").firstOrNull()
                    ?.get("urlContextMetadata") != null && used.add("Read links")
                (root.array("candidates").firstOrNull()?.get("content") as? JsonObject)
                    ?.array("parts")?.any { it["codeExecutionResult"] != null } == true &&
                    used.add("Calculations")
            }

            "mistral" -> fromMistral(root, sources).also { _ ->
                root.array("outputs").filter { it.string("type") == "tool.execution" }
                    .forEach { used += if (it.string("name") == "code_interpreter") {
                        "Calculations"
                    } else {
                        "Web search"
                    } }
            }

            "openrouter" -> fromOpenRouter(root, plain, sources).also { _ ->
                val message = root.array("choices").firstOrNull()?.get("message") as? JsonObject
                val usage = root["usage"] as? JsonObject
                // Either usage key is accepted. A missing or non-integer request count counts as
                // zero searches.
                val details = (usage?.get("server_tool_use_details")
                    ?: usage?.get("server_tool_use")) as? JsonObject
                val webSearches =
                    (details?.get("web_search_requests") as? JsonPrimitive)?.intOrNull ?: 0
                if (webSearches > 0) used += "Web search"
                // Only server tool calls that carry a result count. The openrouter: prefix is
                // stripped, so openrouter:web_fetch and web_fetch both map to Read links.
                message?.array("reasoning_details")
                    ?.filter { it.string("type") == "reasoning.server_tool_call" &&
                        it["result"] != null }
                    ?.forEach {
                        when (it.string("tool_name").removePrefix("openrouter:")) {
                            "web_search" -> used += "Web search"
                            "web_fetch" -> used += "Read links"
                            "datetime" -> used += "Current time"
                        }
                    }
            }

            else -> plain
        }.let { text ->
            extraSources.forEach { addSource(sources, it.title, it.url) }
            // The caller's extra sources were appended after the provider's citations, so those
            // keep their numbers and the extras get no inline marker.
            text
        }
        val searchHtml = if (provider == "gemini") {
            ((root.array("candidates").firstOrNull()?.get("groundingMetadata")
                as? JsonObject)?.get("searchEntryPoint") as? JsonObject)
                ?.string("renderedContent").orEmpty()
        } else ""
        // The snippet is kept only when its UTF-8 encoding is at most 8192 bytes. A larger one is
        // dropped whole, not cut.
        val searchAllowed = searchHtml.encodeToByteArray().size <= 8192
        // If the extractor produced only whitespace, the plain text is used instead.
        val clean = annotatedText.ifBlank { plain }
        // The notification comes from plain with markers removed, not from the annotated text, so
        // it carries no citation links.
        return Reply(
            text = Providers.truncateUtf8(clean.trim(), 16_384),
            summary = Providers.truncateUtf8(cleanMarkers(plain).trim(), 900),
            sources = sources,
            toolsUsed = used.toList(),
            searchSuggestions = searchHtml.takeIf { searchAllowed }.orEmpty(),
        )
    }

    /**
     * Joins every output_text part of every output item with newlines, annotating each part only
     * against its own annotations.
     */
    private fun fromOpenAi(
        root: JsonObject,
        sources: MutableList<SourceCitation>,
    ): String = root.array("output").flatMap { it.array("content") }
        .filter { it.string("type") == "output_text" }.joinToString("\n") { part ->
            annotate(sources, part.string("text"), part.array("annotations"))
        }

    /**
     * For each text block, deduplicated citation numbers go after the text with one space before
     * the first and no separator between links. For example, citations to sources 1 and 2 append "
     * [1](<u1>)[2](<u2>)". Citations that addSource rejects are dropped.
     */
    private fun fromAnthropic(root: JsonObject, sources: MutableList<SourceCitation>): String =
        root.array("content").filter { it.string("type") == "text" }
            .joinToString("\n") { part ->
                val citations = part.array("citations")
                    .mapNotNull { addSource(sources, it.string("title"), it.string("url")) }
                    .distinct()
                cleanMarkers(part.string("text")) +
                    citations.joinToString("", prefix = if (citations.isEmpty()) "" else " "
                    ) { index -> mark(sources, index) }
            }

    /**
     * Inserts grounding marks into plain using the first candidate's groundingSupports. Each
     * support's endIndex is a byte offset within one part. It is converted to a character offset
     * in that part, then shifted by where that part starts in plain.
     */
    private fun fromGemini(
        root: JsonObject,
        plain: String,
        sources: MutableList<SourceCitation>,
    ): String {
        val candidate = root.array("candidates").firstOrNull()
        val metadata = candidate?.get("groundingMetadata") as? JsonObject
        val parts = (candidate?.get("content") as? JsonObject)?.array("parts")
            .orEmpty()
        // Character offset of each visible text part within the joined reply.
        val offsets = mutableMapOf<Int, Int>()
        var cursor = 0
        // Thought parts and parts without text are skipped, and one character is counted between
        // consecutive visible parts. For example, visible "Hi", a thought part, then visible
        // "there" give offset 0 for part 0 and 3 for part 2.
        parts.forEachIndexed { index, part ->
            if ((part["thought"] as? JsonPrimitive)?.booleanOrNull != true &&
                part["text"] != null
            ) {
                if (offsets.isNotEmpty()) cursor += 1
                offsets[index] = cursor
                cursor += part.string("text").length
            }
        }
        val chunks = metadata?.array("groundingChunks").orEmpty()
        // Maps each grounding chunk index to its source number. The entry is null when the chunk
        // has neither web nor maps or addSource rejects it, and such indices later yield no mark.
        val globalMarks = chunks.map { chunk ->
            ((chunk["web"] ?: chunk["maps"]) as? JsonObject)?.let {
                addSource(sources, it.string("title"), it.string("uri"))
            }
        }
        val annotations = metadata?.array("groundingSupports").orEmpty().mapNotNull { support ->
            val segment = support["segment"] as? JsonObject ?: return@mapNotNull null
            val end = (segment["endIndex"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            val partIndex = (segment["partIndex"] as? JsonPrimitive)?.intOrNull ?: 0
            // With no parts, plain stands in as part 0 at offset 0. Otherwise a support pointing
            // at a missing or invisible part is skipped.
            val partText = parts.getOrNull(partIndex)?.string("text")
                ?: plain.takeIf { parts.isEmpty() } ?: return@mapNotNull null
            val partOffset = offsets[partIndex] ?: 0.takeIf { parts.isEmpty() }
                ?: return@mapNotNull null
            // endIndex is a UTF-8 byte offset; skip ones that split a character.
            val bytes = partText.encodeToByteArray()
            // A byte index on a UTF-8 continuation byte (10xxxxxx) falls inside a character. In
            // "é", which takes two bytes, endIndex 1 is rejected while 0 and 2 pass.
            if (end < 0 || end > bytes.size || (end < bytes.size &&
                    bytes[end].toInt() and 0b1100_0000 == 0b1000_0000)
            ) return@mapNotNull null
            // Decoding the prefix gives its length in UTF-16 chars, the unit substring uses below.
            val absolute = partOffset +
                bytes.decodeToString(endIndex = end).length
            if (absolute > plain.length) return@mapNotNull null
            val marks = ((support["groundingChunkIndices"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.let { index ->
                    globalMarks.getOrNull(index)
                } }.distinct())
            // Several chunk numbers for one support are joined with spaces into one group of
            // marks.
            if (marks.isEmpty()) null else absolute to marks.joinToString(" ") {
                mark(sources, it)
            }
        }
        // Inserting from the highest offset down keeps the lower offsets valid, since each
        // insertion shifts only the text after it.
        return annotations.sortedByDescending { it.first }.fold(plain) { out, (at, text) ->
            out.substring(0, at) + " " + text + out.substring(at)
        }
    }

    /**
     * Content is either a plain string or an array of chunks. A tool_reference chunk becomes an
     * inline mark at its position, or nothing if addSource rejects it.
     */
    private fun fromMistral(root: JsonObject, sources: MutableList<SourceCitation>): String =
        root.array("outputs").filter { it.string("type") == "message.output" }
            .joinToString("\n") { output ->
                when (val content = output["content"]) {
                    is JsonPrimitive -> content.contentOrNull.orEmpty()
                    is JsonArray -> content.filterIsInstance<JsonObject>()
                        .joinToString("") { chunk ->
                            when (chunk.string("type")) {
                                "text" -> chunk.string("text")
                                "tool_reference" -> addSource(
                                    sources, chunk.string("title"), chunk.string("url"),
                                )?.let { mark(sources, it) }.orEmpty()
                                else -> ""
                            }
                        }
                    else -> ""
                }
            }

    /**
     * Annotations come from the first choice's message but are applied to plain.
     */
    private fun fromOpenRouter(
        root: JsonObject,
        plain: String,
        sources: MutableList<SourceCitation>,
    ): String {
        val message = root.array("choices").firstOrNull()?.get("message") as? JsonObject
        val annotations = message?.array("annotations").orEmpty()
        return annotate(sources, plain, annotations)
    }

    /**
     * Each annotation, either wrapping url_citation or being the citation itself, yields one
     * marker placed at end_index, counted in code points. A missing or out-of-range end_index puts
     * it at the end. In "a😀b", end_index 2 becomes offset 3 because the emoji takes two chars.
     * Identical position and marker pairs collapse, inserts run from the end backward, and
     * private-use markers are stripped last.
     */
    private fun annotate(
        sources: MutableList<SourceCitation>,
        plain: String,
        annotations: List<JsonObject>,
    ): String {
        val replacements = annotations.mapNotNull { annotation ->
            val citation = annotation["url_citation"] as? JsonObject ?: annotation
            val number = addSource(sources, citation.string("title"), citation.string("url"))
                ?: return@mapNotNull null
            val at = (citation["end_index"] as? JsonPrimitive)?.intOrNull
            val index = if (at != null && at in 0..plain.codePointCount(0, plain.length)) {
                plain.offsetByCodePoints(0, at)
            } else plain.length
            index to mark(sources, number)
        }.distinct()
        return replacements.sortedByDescending { it.first }
            .fold(plain) { text, (index, marker) ->
                text.substring(0, index) + " " + marker + text.substring(index)
            }.let(ToolReplyParser::cleanMarkers)
    }

    /**
     * Returns the 1-based citation number for url. A URL already present returns its existing
     * number even when the list is full. A new one is rejected at 12 sources or when the UTF-8
     * bytes of all titles and URLs would pass 4096. With 12 sources, a repeat of the third URL
     * returns 3 and a new URL returns null.
     */
    private fun addSource(
        sources: MutableList<SourceCitation>,
        title: String,
        url: String,
    ): Int? {
        val citation = source(title, url) ?: return null
        sources.indexOfFirst { it.url == citation.url }.takeIf { it >= 0 }?.let { return it + 1 }
        if (sources.size >= 12 || sources.sumOf {
                it.title.encodeToByteArray().size + it.url.encodeToByteArray().size
            } + citation.title.encodeToByteArray().size +
            citation.url.encodeToByteArray().size > 4_096
        ) return null
        // After add, the list size is the new entry's 1-based number.
        return sources.add(citation).let { sources.size }
    }

    /**
     * index is 1-based and must come from addSource on this same list. Spaces in the URL are
     * written as %20.
     */
    private fun mark(sources: List<SourceCitation>, index: Int) =
        "[$index](<${sources[index - 1].url.replace(" ", "%20")}>)"

    // Removes inline citation markers written with private-use characters.
    private fun cleanMarkers(text: String) =
        text.replace(Regex("[\\uE200-\\uE2FF][^\\uE200-\\uE2FF]*[\\uE200-\\uE2FF]" +
            "[^\\uE200-\\uE2FF]*[\\uE200-\\uE2FF]"), "")

    /**
     * A missing key, a non-primitive value or JSON null all give an empty string.
     */
    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    /**
     * A missing or non-array value gives an empty list, and non-object elements are dropped.
     */
    private fun JsonObject.array(key: String): List<JsonObject> =
        (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
}
