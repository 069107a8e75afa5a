/*
 * Adds each chat provider's built-in server-side tools to an outgoing request, and reads back the
 * text of a Mistral conversations reply. request takes the base endpoint and JSON body, builds a
 * provider-specific tools array from the Config tool options, and returns one of three things: the
 * base unchanged, a merged body for the same endpoint, or, for Mistral, a new conversations
 * request. mistralText is the reader for that Mistral reply and throws ProviderFailure on errors
 * or function calls.
 */
package com.norveren.gadgetwatch

import java.util.TimeZone
import kotlinx.serialization.json.*

object NativeTools {
    // Returns the endpoint and body pair to send, and returns base as-is when tools are disabled
    // or nothing applies.
    fun request(
        settings: Config,
        base: Pair<String, JsonElement>,
        messages: List<Pair<String, String>>
    ): Pair<String, JsonElement> {
        val options = settings.tools
        if (!options.enabled) return base
        // Web search and fetch need searchService to be "native". Code execution, xSearch, maps
        // and clock are checked on their own.
        val nativeSearch = options.searchService == "native"
        val web = nativeSearch && options.webSearch
        val fetch = nativeSearch && options.webFetch
        val tools = buildJsonArray {
            // An unlisted provider adds nothing, so the empty-array check below returns base
            // untouched.
            when (settings.provider) {
                "openai", "xai" -> {
                    // For openai and xai, a fetch-only setting still adds web_search, because this
                    // branch has no separate fetch tool.
                    if (web || fetch) addTool("web_search")
                    if (options.xSearch) addTool("x_search")
                    if (options.codeExecution) {
                        // Only openai gets the container object, while xai gets a bare
                        // code_interpreter entry.
                        if (settings.provider == "openai") addTool("code_interpreter") {
                            putJsonObject("container") {
                                put("type", "auto")
                                put("memory_limit", "1g")
                            }
                        } else addTool("code_interpreter")
                    }
                }
                "anthropic" -> {
                    if (web) addTool("web_search_20250305") {
                        put("name", "web_search")
                        put("max_uses", options.maxCalls)
                    }
                    if (fetch) addTool("web_fetch_20250910") {
                        put("name", "web_fetch")
                        put("max_uses", options.maxCalls)
                        put("max_content_tokens", 4096)
                        putJsonObject("citations") { put("enabled", true) }
                    }
                    if (options.codeExecution) addTool("code_execution_20260521") { put("name", "code_execution") }
                }
                "gemini" -> {
                    // Gemini tools are objects keyed by tool name with no type field, so addTool
                    // is not used here.
                    if (web) add(buildJsonObject { putJsonObject("googleSearch") {} })
                    if (fetch) add(buildJsonObject { putJsonObject("urlContext") {} })
                    if (options.codeExecution) add(buildJsonObject { putJsonObject("codeExecution") {} })
                    if (options.maps) add(buildJsonObject { putJsonObject("googleMaps") {} })
                }
                "mistral" -> {
                    if (web) addTool("web_search")
                    if (options.codeExecution) addTool("code_interpreter")
                }
                "openrouter" -> {
                    if (web) addTool("openrouter:web_search") {
                        putJsonObject("parameters") {
                            put("engine", "parallel")
                            put("mode", "fast")
                            put("max_uses", options.maxCalls)
                            put("max_results", 3)
                            put("max_total_results", 6)
                            put("max_characters", 2000)
                        }
                    }
                    if (fetch) addTool("openrouter:web_fetch") { putJsonObject("parameters") { put("max_uses", options.maxCalls) } }
                    if (options.clock) addTool("openrouter:datetime") {
                        // The time zone comes from the JVM default zone at call time, not from
                        // settings.
                        putJsonObject("parameters") { put("timezone", TimeZone.getDefault().id) }
                    }
                }
            }
        }
        // Base is returned only when no provider branch added any tool.
        if (tools.isEmpty()) return base
        // Mistral gets a separate conversations request built from the chat messages.
        if (settings.provider == "mistral") {
            return "https://api.mistral.ai/v1/conversations" to buildJsonObject {
                put("model", settings.model)
                put("store", false)
                put("stream", false)
                // System messages are joined with blank lines, so system entries "A" and "B"
                // become "A\n\nB". All other roles go to inputs in their original order.
                put("instructions", messages.filter { it.first == "system" }.joinToString("\n\n") { it.second })
                putJsonArray("inputs") {
                    messages.filter { it.first != "system" }.forEach { add(buildJsonObject { put("role", it.first); put("content", it.second) }) }
                }
                putJsonArray("tools") {
                    ((base.second as? JsonObject)?.get("tools") as? JsonArray)?.forEach { add(it) }
                    tools.forEach { add(it) }
                }
                putJsonObject("completion_args") {
                    put("max_tokens", 4096)
                    val reasoning = setOf("mistral-small-2603", "mistral-small-latest")
                    if (settings.model in reasoning) put("reasoning_effort", "none")
                }
            }
        }
        // jsonObject throws if the base body is not a JSON object, unlike the safe cast on the
        // line below.
        val requestBody = base.second.jsonObject.toMutableMap()
        requestBody["tools"] = buildJsonArray {
            ((base.second as? JsonObject)?.get("tools") as? JsonArray)?.forEach { add(it) }
            tools.forEach { add(it) }
        }
        // The same maxCalls value caps tool calls under a provider-specific key: max_tool_calls
        // here and max_turns for xai.
        if (settings.provider in setOf("openai", "openrouter")) requestBody["max_tool_calls"] = JsonPrimitive(options.maxCalls)
        if (settings.provider == "xai") requestBody["max_turns"] = JsonPrimitive(options.maxCalls)
        if (settings.provider in setOf("openai", "xai") && (web || fetch)) {
            // Source URLs are requested only when a web_search entry was added above.
            requestBody["include"] = buildJsonArray { add("web_search_call.action.sources") }
        }
        return base.first to JsonObject(requestBody)
    }

    // Writes type first, then lets the block add that tool's extra fields.
    private fun JsonArrayBuilder.addTool(type: String, block: JsonObjectBuilder.() -> Unit = {}) = add(buildJsonObject {
        put("type", type)
        block()
    })

    fun mistralText(root: JsonObject): String {
        // Any error or errors key fails the whole reply, even if outputs are also present.
        if (root["error"] != null || root["errors"] != null) throw ProviderFailure("The provider could not complete this tool request.")
        val outputs = root["outputs"] as? JsonArray ?: throw ProviderFailure("The provider returned an invalid tool response.")
        // The whole reply is rejected if any entry is a function.call, because this code runs no
        // client-side tools.
        if (outputs.any { (it as? JsonObject)?.get("type")?.jsonPrimitive?.contentOrNull == "function.call" }) {
            throw ProviderFailure("The provider requested an unsupported tool. No action was taken.")
        }
        // Only message.output entries count, each joined by a newline. An empty outputs array
        // yields an empty string.
        return outputs.filterIsInstance<JsonObject>().filter {
            it["type"]?.jsonPrimitive?.contentOrNull == "message.output"
        }.joinToString("\n") {
            // Content may be a plain string or an array of chunks, and only the text of "text"
            // chunks is kept.
            when (val content = it["content"]) {
                is JsonPrimitive -> content.contentOrNull.orEmpty()
                is JsonArray -> content.filterIsInstance<JsonObject>().filter {
                    it["type"]?.jsonPrimitive?.contentOrNull == "text"
                }.mapNotNull { it["text"]?.jsonPrimitive?.contentOrNull }.joinToString("\n")
                else -> ""
            }
        }
    }
}
