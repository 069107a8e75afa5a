/*
 * Stand-in for the hosted LLM APIs that Providers.request addresses: OpenAI responses, Anthropic
 * messages, Cohere v2 chat, Ollama chat, Runware, chat completions (Kimi, Hugging Face, Mistral,
 * OpenRouter and custom endpoints typed as StandIn.base) and Mistral conversations. The reply text
 * is built from the last question and the model. A missing or wrong key gets the API's own 401.
 * Offered custom tools that the question names are called once; the next request carries the
 * result and the answer is built from it. Offered native web search cites searchResults(question).
 */
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private val chatHosts = mapOf("api.moonshot.ai" to "kimi", "router.huggingface.co" to "huggingface", "api.mistral.ai" to "mistral", "openrouter.ai" to "openrouter")

/** The 401 body each API sends for a missing or wrong key. */
internal fun denial(service: String): JsonElement = Json.parseToJsonElement(when (service) {
    "openai" -> """{"error":{"message":"Incorrect API key provided.","type":"invalid_request_error","param":null,"code":"invalid_api_key"}}"""
    "anthropic" -> """{"type":"error","error":{"type":"authentication_error","message":"invalid x-api-key"}}"""
    "runware" -> """{"errors":[{"code":"invalidApiKey","message":"Invalid API key."}]}"""
    "ollama", "huggingface" -> """{"error":"unauthorized"}"""
    "cohere", "mistral" -> """{"message":"Unauthorized"}"""
    else -> """{"error":{"message":"Invalid Authentication","type":"invalid_authentication_error"}}"""
})

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

private fun answerText(model: String, question: String) =
    "$model on \"${question.trim()}\": ${question.trim().split(Regex("\\s+")).size} words asked, here is a short answer."

/** Arguments for a custom tool: each required property gets a value derived from the question. */
private fun toolArguments(schema: JsonObject?, question: String) = buildJsonObject {
    val properties = schema?.get("properties") as? JsonObject
    (schema?.get("required") as? JsonArray).orEmpty().forEach { item ->
        val name = (item as JsonPrimitive).content
        when ((properties?.get(name) as? JsonObject)?.str("type")) {
            "integer", "number" -> put(name, question.length); "boolean" -> put(name, true); else -> put(name, question)
        }
    }
}

/** The custom tool (name, schema) that the question names, if the request offers one. */
private fun namedTool(tools: List<Pair<String, JsonObject?>>, question: String) = tools.firstOrNull { question.contains(it.first) }

/**
 * Every reply is a single JSON body and a stream flag in the request is ignored, unlike the real
 * APIs, which then answer with a stream of events; Ollama even streams unless stream is false.
 */
private fun keyed(call: Call, service: String, key: String?, reply: (JsonObject) -> JsonElement): Answer =
    if (key == null || key != StandIn.keys[service]) Answer.json(401, denial(service))
    else Answer.json(200, reply(Json.parseToJsonElement(call.text).let { it as? JsonObject ?: buildJsonObject { put("tasks", it) } }))

internal fun StandIn.providerRoutes() {
    // The key each service accepts, unless the run configured its own before start().
    (chatHosts.values + listOf("openai", "anthropic", "cohere", "ollama", "runware", "custom")).forEach { keys.putIfAbsent(it, "sk-standin-$it") }
    route("api.openai.com", "/v1/responses") { call -> keyed(call, "openai", call.bearer, ::openAi) }
    route("api.anthropic.com", "/v1/messages") { call -> keyed(call, "anthropic", call.headers["x-api-key"], ::anthropic) }
    route("api.cohere.com", "/v2/chat") { call -> keyed(call, "cohere", call.bearer) { chat(it, "cohere") } }
    route("ollama.com", "/api/chat") { call -> keyed(call, "ollama", call.bearer) { chat(it, "ollama") } }
    route("api.runware.ai", "/v1") { call -> keyed(call, "runware", call.bearer, ::runware) }
    route("api.mistral.ai", "/v1/conversations") { call -> keyed(call, "mistral", call.bearer, ::mistralConversation) }
    route("openrouter.ai", "/api/v1/chat/completions") { call -> keyed(call, "openrouter", call.bearer) { chat(it, "openrouter") } }
    route("*", "/v1/chat/completions") { call ->
        val service = chatHosts[call.host] ?: "custom"
        keyed(call, service, call.bearer) { chat(it, service) }
    }
}

private fun openAi(body: JsonObject): JsonElement {
    val model = body.str("model"); val input = body.list("input")
    // The Responses API also accepts input as a bare string and user content as a list of parts;
    // either leaves the question empty here, since only string content inside an input list is
    // read.
    val question = input.lastOrNull { it.str("role") == "user" }?.str("content").orEmpty()
    val result = input.lastOrNull()?.takeIf { it.str("type") == "function_call_output" }
    val tool = namedTool(body.list("tools").filter { it.str("type") == "function" }.map { it.str("name") to it["parameters"] as? JsonObject }, question)
    val search = body.list("tools").any { it.str("type") == "web_search" }
    return buildJsonObject {
        put("id", "resp_${question.hashCode().toUInt()}"); put("object", "response"); put("model", model); put("status", "completed")
        putJsonArray("output") {
            if (result == null && tool != null) add(buildJsonObject {
                put("type", "function_call"); put("call_id", "call_${tool.first}"); put("name", tool.first)
                put("arguments", toolArguments(tool.second, question).toString()); put("status", "completed")
            }) else {
                val hits = if (search) searchResults(question) else emptyList()
                if (search) add(buildJsonObject {
                    put("type", "web_search_call"); put("status", "completed")
                    putJsonObject("action") { put("type", "search"); put("query", question); putJsonArray("sources") { hits.forEach { add(buildJsonObject { put("type", "url"); put("url", it.second) }) } } }
                })
                val text = if (result != null) "$model used the tool result: ${result.str("output")}" else answerText(model, question)
                add(buildJsonObject {
                    put("type", "message"); put("role", "assistant"); put("status", "completed")
                    putJsonArray("content") { add(buildJsonObject {
                        put("type", "output_text"); put("text", text)
                        putJsonArray("annotations") { hits.forEach { add(buildJsonObject { put("type", "url_citation"); put("url", it.second); put("title", it.first); put("start_index", 0); put("end_index", text.length) }) } }
                    }) }
                })
            }
        }
    }
}

private fun anthropic(body: JsonObject): JsonElement {
    val model = body.str("model"); val messages = body.list("messages")
    // User turns whose content is a list of blocks, which the Messages API allows, are passed over
    // when finding the question.
    val question = messages.lastOrNull { it.str("role") == "user" && it["content"] is JsonPrimitive }?.str("content").orEmpty()
    val result = (messages.lastOrNull()?.get("content") as? JsonArray)?.filterIsInstance<JsonObject>()?.firstOrNull { it.str("type") == "tool_result" }
    // Custom tools count only when they have no type field, while the real API also accepts them
    // with type custom.
    val tool = namedTool(body.list("tools").filter { it["type"] == null }.map { it.str("name") to it["input_schema"] as? JsonObject }, question)
    val search = body.list("tools").any { it.str("name") == "web_search" }
    return buildJsonObject {
        put("id", "msg_${question.hashCode().toUInt()}"); put("type", "message"); put("role", "assistant"); put("model", model)
        putJsonArray("content") {
            if (result == null && tool != null) add(buildJsonObject { put("type", "tool_use"); put("id", "toolu_${tool.first}"); put("name", tool.first); put("input", toolArguments(tool.second, question)) })
            else {
                val hits = if (search) searchResults(question) else emptyList()
                if (search) {
                    add(buildJsonObject { put("type", "server_tool_use"); put("id", "srvtoolu_1"); put("name", "web_search"); putJsonObject("input") { put("query", question) } })
                    add(buildJsonObject { put("type", "web_search_tool_result"); put("tool_use_id", "srvtoolu_1"); putJsonArray("content") { hits.forEach { add(buildJsonObject { put("type", "web_search_result"); put("title", it.first); put("url", it.second) }) } } })
                }
                add(buildJsonObject {
                    put("type", "text"); put("text", if (result != null) "$model used the tool result: ${result.str("content")}" else answerText(model, question))
                    putJsonArray("citations") { hits.forEach { add(buildJsonObject { put("type", "web_search_result_location"); put("url", it.second); put("title", it.first); put("cited_text", question) }) } }
                })
            }
        }
        // The reply carries no usage or stop_sequence field, both of which real Messages responses
        // include.
        put("stop_reason", if (result == null && tool != null) "tool_use" else "end_turn")
    }
}

/** Chat completions, Cohere v2 and Ollama chat: the same messages, three reply envelopes. */
private fun chat(body: JsonObject, service: String): JsonElement {
    val model = body.str("model"); val messages = body.list("messages")
    val question = messages.lastOrNull { it.str("role") == "user" }?.let { it["content"] }?.let { (it as? JsonPrimitive)?.content ?: it.toString() }.orEmpty()
    val result = messages.lastOrNull()?.takeIf { it.str("role") == "tool" }
    val tool = namedTool(body.list("tools").mapNotNull { it["function"] as? JsonObject }.map { it.str("name") to it["parameters"] as? JsonObject }, question)
    val calling = result == null && tool != null
    val hits = if (body.list("tools").any { it.str("type") == "openrouter:web_search" }) searchResults(question) else emptyList()
    val text = if (result != null) "$model used the tool result: ${result["content"]?.let { (it as? JsonPrimitive)?.content ?: it.toString() }}" else answerText(model, question)
    val message = buildJsonObject {
        put("role", "assistant")
        if (calling) putJsonArray("tool_calls") { add(buildJsonObject {
            if (service != "ollama") { put("id", "call_${tool!!.first}"); put("type", "function") }
            putJsonObject("function") { put("name", tool!!.first); toolArguments(tool.second, question).let { if (service == "ollama") put("arguments", it) else put("arguments", it.toString()) } }
        }) }
        if (service == "cohere") putJsonArray("content") { if (!calling) add(buildJsonObject { put("type", "text"); put("text", text) }) } else put("content", if (calling) "" else text)
        if (hits.isNotEmpty()) putJsonArray("annotations") { hits.forEach { add(buildJsonObject { put("type", "url_citation"); putJsonObject("url_citation") { put("url", it.second); put("title", it.first); put("end_index", text.length) } }) } }
    }
    return when (service) {
        "cohere" -> buildJsonObject { put("id", "chat_${question.hashCode().toUInt()}"); put("finish_reason", if (calling) "TOOL_CALL" else "COMPLETE"); put("message", message) }
        "ollama" -> buildJsonObject { put("model", model); put("message", message); put("done", true); put("done_reason", "stop") }
        else -> buildJsonObject {
            // Real chat completions also carry a created time and a usage object with token
            // counts, which this envelope leaves out.
            put("id", "chatcmpl_${question.hashCode().toUInt()}"); put("object", "chat.completion"); put("model", model)
            putJsonArray("choices") { add(buildJsonObject { put("index", 0); put("message", message); put("finish_reason", if (calling) "tool_calls" else "stop") }) }
            if (hits.isNotEmpty()) putJsonObject("usage") { putJsonObject("server_tool_use") { put("web_search_requests", 1) } }
        }
    }
}

/** Runware sends a task list; the answer is one result for that task (text, or speech for audioInference). */
private fun runware(body: JsonObject): JsonElement {
    // Only the first task is answered, whereas Runware returns a result for each task in the
    // array.
    val task = body["tasks"]!!.jsonArray.first().jsonObject
    if (task.str("taskType") == "audioInference") return buildJsonObject { putJsonArray("data") { add(runwareSpeech(task)) } }
    val question = task.list("messages").lastOrNull { it.str("role") == "user" }?.str("content").orEmpty()
    return buildJsonObject {
        putJsonArray("data") { add(buildJsonObject {
            put("taskType", "textInference"); put("taskUUID", task.str("taskUUID")); put("text", answerText(task.str("model"), question)); put("finishReason", "stop")
        }) }
    }
}

/** Mistral conversations, used when native tools are on; web search cites searchResults. */
private fun mistralConversation(body: JsonObject): JsonElement {
    val model = body.str("model")
    val question = body.list("inputs").lastOrNull { it.str("role") == "user" }?.str("content").orEmpty()
    val search = body.list("tools").any { it.str("type") == "web_search" }
    return buildJsonObject {
        put("conversation_id", "conv_${question.hashCode().toUInt()}")
        putJsonArray("outputs") {
            if (search) add(buildJsonObject { put("type", "tool.execution"); put("name", "web_search") })
            add(buildJsonObject {
                put("type", "message.output"); put("role", "assistant"); put("model", model)
                putJsonArray("content") {
                    add(buildJsonObject { put("type", "text"); put("text", answerText(model, question)) })
                    if (search) searchResults(question).forEach { add(buildJsonObject { put("type", "tool_reference"); put("title", it.first); put("url", it.second) }) }
                }
            })
        }
    }
}
