/*
 * Converts a list of custom tool definitions into each provider's request format, pulls tool calls
 * out of provider responses, and builds the follow-up request that carries tool results back. The
 * usual order is prepare on the outgoing body, calls on the response, then continueRequest with
 * the results. finalAnswer strips the custom tools when only a plain answer is wanted. Everything
 * branches on the provider string. "openai" and "xai" use input and output item lists, "anthropic"
 * uses content blocks, "gemini" uses contents and parts, "mistral" uses either outputs and inputs
 * entries or chat messages, and the rest use chat-style messages. Schemas are checked before
 * sending and arguments after parsing, and every failure is raised as ProviderFailure with a
 * user-facing message.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object AgentToolAdapters {
    /**
     * Raised by prepare when supports rejects the configured provider and model pair.
     */
    const val UNSUPPORTED =
        "Automatic tools are unsupported for this provider or model. Use instructions or attach a manual tool result. Nothing was sent."
    /**
     * Raised when the provider is "gemini", the body already holds native tools, and the model
     * name does not start with "gemini-3".
     */
    const val GEMINI_MIXING =
        "This Gemini model cannot combine native and custom tools. Choose a Gemini 3 model or disable native tools. Nothing was sent."
    /**
     * The only schema keywords accepted. validateSchema rejects any schema node carrying a key
     * outside this set, so supporting a new keyword starts here and in validArguments.
     */
    private val schemaKeys = setOf(
        "type",
        "properties",
        "required",
        "additionalProperties",
        "items",
        "enum",
        "description",
        "title",
        "default",
        "minimum",
        "maximum",
        "minLength",
        "maxLength",
        "minItems",
        "maxItems",
    )

    /**
     * Returns "" when the key is absent, JSON null or not a primitive. Callers therefore compare
     * with "" or use ifBlank instead of checking for null.
     */
    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    /**
     * A missing or non-array value reads as an empty list, so iterating over an absent field does
     * nothing instead of failing.
     */
    private fun JsonObject.array(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()

    /**
     * Shared failure for any malformed call or response shape. Its Nothing return type lets it sit
     * on the right of an elvis or in a when branch.
     */
    private fun bad(): Nothing = throw ProviderFailure(
        "The provider returned an invalid tool call. No action was taken.",
    )

    /**
     * Blank model names and any name containing "gemma" are refused before anything else, and
     * "custom" then accepts every remaining model. Other providers must be in the fixed list
     * below, and the model must be in that provider's catalog entry or in the exact set. For
     * example, "ollama" with "gpt-oss:120b" passes through exact even if the catalog lacks it,
     * while "mistral" relies on the catalog alone.
     */
    fun supports(provider: String, model: String): Boolean {
        if (model.isBlank() || model.lowercase().contains("gemma")) return false
        if (provider == "custom") return true
        val exact = when (provider) {
            "openai" -> setOf("gpt-4.1", "gpt-4.1-mini", "gpt-4o", "gpt-4o-mini")
            "gemini" -> setOf(
                "gemini-2.5-flash",
                "gemini-2.5-pro",
                "gemini-3-flash-preview",
                "gemini-3.1-pro-preview",
            )
            "ollama" -> setOf("gpt-oss:120b")
            "cohere" -> setOf("command-a-03-2025")
            else -> emptySet()
        }
        if (provider !in setOf(
                "openai",
                "xai",
                "anthropic",
                "gemini",
                "openrouter",
                "huggingface",
                "kimi",
                "ollama",
                "cohere",
                "mistral",
            )
        ) return false
        // When the catalog has no entry for the provider, only the exact set can match.
        return model in (ProviderCatalog.find(provider)?.models ?: emptyList()) ||
            model in exact
    }

    /**
     * Returns the body with custom tools merged in, or the body itself when there are no
     * definitions, so callers can always route through it. All checks run before anything is
     * built, so a thrown ProviderFailure means no request exists.
     */
    internal fun prepare(
        settings: Config,
        body: JsonObject,
        definitions: List<AgentToolDefinition>,
    ): JsonObject {
        if (definitions.isEmpty()) return body
        if (!supports(settings.provider, settings.model)) throw ProviderFailure(UNSUPPORTED)
        val names = definitions.map { it.name }
        // A name starts with a letter or underscore and is 1 to 64 characters long in total.
        val nameRegex = Regex("[A-Za-z_][A-Za-z0-9_-]{0,63}")
        // Besides the pattern, at most 64 definitions are allowed and names must be unique.
        if (definitions.size > 64 || names.distinct().size != names.size ||
            definitions.any { !nameRegex.matches(it.name) }
        ) throw ProviderFailure("Tool definitions have invalid or duplicate names. Nothing was sent.")
        // Every schema must pass before anything is sent; the first failure aborts the whole
        // request.
        definitions.forEach { validateSchema(it.inputSchema) }
        // Tools already present in the body count as native and are kept ahead of the custom ones.
        val native = body.array("tools")
        // Native tools are identified by name, nested function name, or type.
        val nativeNames = native.mapNotNull { item ->
            val value = item as? JsonObject ?: return@mapNotNull null
            // Fallback example: {"type":"web_search"} has neither a name nor function.name, so its
            // collision key is "web_search".
            value.str("name").ifBlank { (value["function"] as? JsonObject)?.str("name").orEmpty() }
                .ifBlank { value.str("type") }
        }.toSet()
        // A custom tool sharing a key with a native tool would be ambiguous when calls come back,
        // so the request is refused.
        if (definitions.any { it.name in nativeNames }) {
            throw ProviderFailure("Custom and native tool names collide. Nothing was sent.")
        }
        // This check runs after the collision check, so a name clash is reported first even on
        // older gemini models.
        if (settings.provider == "gemini" && native.isNotEmpty() &&
            !settings.model.startsWith("gemini-3")
        ) throw ProviderFailure(GEMINI_MIXING)
        // Each provider gets its own declaration shape. The else branch is the nested "function"
        // form used by all remaining chat-style providers. For gemini the list is then wrapped in
        // a single functionDeclarations object.
        val custom = definitions.map { definition ->
            when (settings.provider) {
                "openai", "xai" -> buildJsonObject {
                    put("type", "function")
                    put("name", definition.name)
                    put("description", definition.description)
                    put("parameters", definition.inputSchema)
                }
                "anthropic" -> buildJsonObject {
                    put("name", definition.name)
                    put("description", definition.description)
                    put("input_schema", definition.inputSchema)
                }
                "gemini" -> buildJsonObject {
                    put("name", definition.name)
                    put("description", definition.description)
                    put("parameters", definition.inputSchema)
                }
                else -> buildJsonObject {
                    put("type", "function")
                    putJsonObject("function") {
                        put("name", definition.name)
                        put("description", definition.description)
                        put("parameters", definition.inputSchema)
                    }
                }
            }
        }.let { if (settings.provider == "gemini") listOf(buildJsonObject { put("functionDeclarations", JsonArray(it)) }) else it }
        // Works on a copy, so the caller's body is not changed. The "tools" array becomes native
        // tools followed by custom ones.
        return JsonObject(
            body.toMutableMap().apply {
                put("tools", JsonArray(native + custom))
                // Server-side invocation reporting is requested only when gemini native tools are
                // mixed with custom ones.
                if (settings.provider == "gemini" && native.isNotEmpty()) {
                    put("toolConfig", buildJsonObject { put("includeServerSideToolInvocations", true) })
                }
                // Existing "include" entries are kept and "reasoning.encrypted_content" is
                // appended. continueRequest replays the whole output list, so whatever this adds
                // to the response travels into the next turn.
                if (settings.provider == "openai") {
                    put(
                        "include",
                        JsonArray(body.array("include") + JsonPrimitive("reasoning.encrypted_content")),
                    )
                }
            },
        )
    }

    /**
     * Returns the tool calls in a response, or an empty list when the model asked for none. Error
     * payloads and responses that stopped for any reason other than normal completion throw first,
     * so an empty list always means a finished reply. round is used only to build ids for gemini
     * and ollama calls that lack one.
     */
    internal fun calls(provider: String, root: JsonObject, round: Int): List<AgentToolCall> {
        // An "errors" field counts only when it is neither JSON null nor an empty array.
        if ((root["error"] != null && root["error"] != JsonNull) ||
            (root["errors"] != null && root["errors"] != JsonNull &&
                root["errors"] != JsonArray(emptyList()))
        ) throw ProviderFailure("The provider could not complete this tool request.")
        // Chat-style responses report the finish reason on the first choice.
        val firstChoice = root.array("choices").firstOrNull() as? JsonObject
        // When a first choice exists, its finish_reason is used even if blank, and the root field
        // is read only for responses without choices. Uppercasing lets "length" and "LENGTH" match
        // the same entry.
        val reason = (firstChoice?.str("finish_reason") ?: root.str("finish_reason")).uppercase()
        // A prompt block counts only when a reason is present and it is not
        // "BLOCK_REASON_UNSPECIFIED".
        val promptBlock = (root["promptFeedback"] as? JsonObject)?.str("blockReason").orEmpty()
        // The status set includes unfinished states such as "queued" and "in_progress", so a
        // response still running is refused just like a failed one. An ollama response counts as
        // done only when "done" is literally true.
        val terminalReason =
            root.str("status") in setOf(
                "failed",
                "cancelled",
                "incomplete",
                "in_progress",
                "queued",
            ) ||
                root.str("stop_reason") in setOf("max_tokens", "refusal") ||
                reason in setOf(
                    "LENGTH",
                    "MAX_TOKENS",
                    "CONTENT_FILTER",
                    "ERROR",
                    "ERROR_LIMIT",
                ) ||
                (root.array("candidates").firstOrNull() as? JsonObject)?.str("finishReason") in setOf(
                    "MAX_TOKENS",
                    "SAFETY",
                    "RECITATION",
                    "BLOCKLIST",
                    "PROHIBITED_CONTENT",
                    "SPII",
                ) ||
                (promptBlock.isNotEmpty() && promptBlock != "BLOCK_REASON_UNSPECIFIED") ||
                (provider == "ollama" && (root["done"] as? JsonPrimitive)?.booleanOrNull != true)
        if (terminalReason) throw ProviderFailure(
            "The provider did not complete the tool request. No action was taken.",
        )
        // If the output lists a built-in action this code cannot run, or any content part is a
        // refusal, the whole response is rejected rather than partly executed.
        if (provider in setOf("openai", "xai")) {
            for (item in root.array("output")) {
                val value = item as? JsonObject
                val type = value?.str("type")
                val content = value?.array("content").orEmpty()
                if (type in setOf("computer_call", "mcp_approval_request", "shell_call") ||
                    content.any { (it as? JsonObject)?.str("type") == "refusal" }
                ) throw ProviderFailure(
                    "The provider requested an unavailable tool. No action was taken.",
                )
            }
        }
        // Each branch picks out its provider's call entries and passes them through makeCall. For
        // gemini, a call without an id gets a position-based one: round 2 and the second
        // functionCall part give "gemini-2-1". The index counts only parts that carry a
        // functionCall, and missing args become an empty object.
        return when (provider) {
            "openai", "xai" -> root.array("output").mapNotNull { it as? JsonObject }.filter {
                it.str("type") == "function_call"
            }.map {
                makeCall(it.str("call_id"), it.str("name"), it["arguments"])
            }
            "anthropic" -> root.array("content").mapNotNull { it as? JsonObject }.filter {
                it.str("type") == "tool_use"
            }.map {
                makeCall(it.str("id"), it.str("name"), it["input"])
            }
            "gemini" -> ((root.array("candidates").firstOrNull() as? JsonObject)?.get("content") as? JsonObject)
                ?.array("parts")
                .orEmpty()
                .mapNotNull { (it as? JsonObject)?.get("functionCall") as? JsonObject }
                .mapIndexed { index, call ->
                    makeCall(
                        call.str("id").ifBlank { "gemini-$round-$index" },
                        call.str("name"),
                        call["args"] ?: buildJsonObject { },
                    )
                }
            "mistral" -> if (root["outputs"] != null) root.array("outputs").mapNotNull { it as? JsonObject }.filter {
                // A mistral response that has an "outputs" field is read as conversation entries;
                // otherwise it is read as a chat message.
                it.str("type") == "function.call"
            }.map {
                makeCall(it.str("tool_call_id"), it.str("name"), it["arguments"])
            } else chatCalls(root, provider, round)
            else -> chatCalls(root, provider, round)
        }
    }

    // Arguments arrive either as an object or as a JSON-encoded string.
    private fun parseArgs(element: JsonElement?): JsonObject = when (element) {
        is JsonObject -> element
        is JsonPrimitive -> if (element.isString) {
            // The string must decode to a JSON object. Text such as "[1,2]" or "42" fails just
            // like malformed text.
            try {
                Json.parseToJsonElement(element.content) as? JsonObject ?: bad()
            } catch (_: IllegalArgumentException) {
                // The library's parse errors are IllegalArgumentException subclasses, so every
                // malformed string ends in bad().
                bad()
            }
        } else bad()
        else -> bad()
    }

    /**
     * Every extracted call passes through here. The id must be 1 to 256 characters and the name
     * must not be blank. A single bad call fails the whole response.
     */
    private fun makeCall(id: String, name: String, raw: JsonElement?): AgentToolCall {
        if (id.isBlank() || id.length > 256 || name.isBlank()) bad()
        val args = parseArgs(raw)
        // The limit applies to the compact JSON after parsing, measured in UTF-8 bytes. An
        // argument string padded with whitespace can therefore pass even if its raw text is
        // larger.
        if (args.toString().encodeToByteArray().size > 16_384) bad()
        return AgentToolCall(id, name, args)
    }

    /**
     * cohere and ollama put the message at the root, while other providers put it under the first
     * choice. An ollama call without an id gets "ollama-<round>-<index>". Other providers get "",
     * which makeCall rejects.
     */
    private fun chatCalls(root: JsonObject, provider: String, round: Int): List<AgentToolCall> {
        val message = when (provider) {
            "cohere", "ollama" -> root["message"] as? JsonObject
            else -> (root.array("choices").firstOrNull() as? JsonObject)?.get("message") as? JsonObject
        }
        return message?.array("tool_calls").orEmpty().mapIndexed { index, item ->
            val value = item as? JsonObject ?: bad()
            val function = value["function"] as? JsonObject ?: bad()
            makeCall(
                value.str("id").ifBlank {
                    if (provider == "ollama") "ollama-$round-$index" else ""
                },
                function.str("name"),
                function["arguments"],
            )
        }
    }

    /**
     * Wraps a result as compact JSON, for example {"text":"ok","isError":false}, for providers
     * whose tool output field takes a string.
     */
    private fun resultText(result: AgentToolResult): String = buildJsonObject {
        put("text", result.text)
        put("isError", result.isError)
    }.toString()

    /**
     * Builds the next request by appending the model's last turn and the tool results to a copy of
     * the original body. body must be the request that produced root. Results should follow the
     * order calls returned, because gemini pairs them with function calls by position.
     */
    internal fun continueRequest(
        provider: String,
        body: JsonObject,
        root: JsonObject,
        results: List<AgentToolResult>,
    ): JsonObject {
        val next = body.toMutableMap()
        when (provider) {
            "openai", "xai" -> {
                // The whole previous output list is replayed, not only the function calls, so
                // reasoning and message items stay in the conversation.
                val input = body.array("input") + root.array("output")
                next["input"] = JsonArray(
                    input + results.map { result ->
                        buildJsonObject {
                            put("type", "function_call_output")
                            put("call_id", result.callId)
                            put("output", resultText(result))
                        }
                    },
                )
            }
            "anthropic" -> {
                // The assistant turn reuses the response's content blocks unchanged, and a
                // response without content fails. The user turn with tool_result blocks is added
                // only when there is at least one result.
                next["messages"] = JsonArray(
                    body.array("messages") +
                        buildJsonObject {
                            put("role", "assistant")
                            put("content", root["content"] ?: bad())
                        } +
                        if (results.isEmpty()) {
                            emptyList()
                        } else {
                            listOf(
                                buildJsonObject {
                                    put("role", "user")
                                    put(
                                        "content",
                                        JsonArray(
                                            results.map {
                                                buildJsonObject {
                                                    put("type", "tool_result")
                                                    put("tool_use_id", it.callId)
                                                    put("content", it.text)
                                                    put("is_error", it.isError)
                                                }
                                            },
                                        ),
                                    )
                                },
                            )
                        },
                )
                (root["container"] as? JsonObject)?.get("id")?.let { next["container"] = it }
            }
            "gemini" -> {
                // The first candidate's content becomes the model turn; if it is missing, bad()
                // fires before anything is appended.
                val content = (root.array("candidates").firstOrNull() as? JsonObject)?.get("content") ?: bad()
                next["contents"] = JsonArray(
                    body.array("contents") + content + buildJsonObject {
                        put("role", "user")
                        put(
                            "parts",
                            JsonArray(
                                results.mapIndexed { index, result ->
                                    // Responses are matched to function calls by position.
                                    val calls = (content as JsonObject).array("parts").mapNotNull {
                                        (it as? JsonObject)?.get("functionCall") as? JsonObject
                                    }
                                    // An id is copied only when the matching functionCall carried
                                    // one. The result text goes under "error" or "result"
                                    // depending on isError.
                                    buildJsonObject {
                                        putJsonObject("functionResponse") {
                                            put("name", result.name)
                                            calls[index]["id"]?.let { put("id", it) }
                                            putJsonObject("response") {
                                                put(
                                                    if (result.isError) "error" else "result",
                                                    result.text,
                                                )
                                            }
                                        }
                                    }
                                },
                            ),
                        )
                    },
                )
            }
            "mistral" -> if (root["outputs"] != null) {
                // Prior outputs are carried into "inputs" unchanged, followed by one
                // function.result entry per result keyed by tool_call_id.
                next["inputs"] = JsonArray(
                    body.array("inputs") + root.array("outputs") +
                        results.map { result ->
                            buildJsonObject {
                                put("object", "entry")
                                put("type", "function.result")
                                put("tool_call_id", result.callId)
                                put("result", resultText(result))
                            }
                        },
                )
            } else appendChat(next, provider, body, root, results)
            else -> appendChat(next, provider, body, root, results)
        }
        return JsonObject(next)
    }

    // Drops the custom tool definitions so the next request can only answer.
    internal fun finalAnswer(body: JsonObject, provider: String): JsonObject {
        val next = body.toMutableMap()
        // Native entries are recognized per provider. For anthropic, an entry is native when it
        // has a type, since the custom declarations built in prepare have none. For gemini, every
        // entry except the functionDeclarations wrapper is native. For all others, any entry whose
        // type is not "function" is native.
        val native = body.array("tools").filter {
            val obj = it as? JsonObject
            obj != null && when (provider) {
                "anthropic" -> obj["type"] != null
                "gemini" -> obj["functionDeclarations"] == null
                else -> obj.str("type") != "function"
            }
        }
        // With no native tools left, toolConfig is removed as well, so no tool settings remain
        // without tools.
        if (native.isEmpty()) {
            next.remove("tools")
            next.remove("toolConfig")
        } else next["tools"] = JsonArray(native)
        return JsonObject(next)
    }

    /**
     * Appends the assistant message, with its role forced to "assistant", and one "tool" message
     * per result to "messages". A missing message object fails.
     */
    private fun appendChat(
        next: MutableMap<String, JsonElement>,
        provider: String,
        body: JsonObject,
        root: JsonObject,
        results: List<AgentToolResult>,
    ) {
        val raw = when (provider) {
            "cohere", "ollama" -> root["message"]
            else -> (root.array("choices").firstOrNull() as? JsonObject)?.get("message")
        } as? JsonObject ?: bad()
        next["messages"] = JsonArray(
            body.array("messages") + JsonObject(raw + ("role" to JsonPrimitive("assistant"))) +
                results.map {
                    buildJsonObject {
                        put("role", "tool")
                        // For ollama the message is keyed by tool_name and carries the result's
                        // name. For all others it is keyed by tool_call_id and carries the call
                        // id.
                        put(if (provider == "ollama") "tool_name" else "tool_call_id", it.callId.takeIf { provider != "ollama" } ?: it.name)
                        // cohere receives the result as a document content block holding text and
                        // isError. Other providers get the resultText string.
                        if (provider == "cohere") {
                            put(
                                "content",
                                buildJsonArray {
                                    add(
                                        buildJsonObject {
                                            put("type", "document")
                                            putJsonObject("document") {
                                                putJsonObject("data") {
                                                    put("text", it.text)
                                                    put("isError", it.isError)
                                                }
                                            }
                                        },
                                    )
                                },
                            )
                        } else {
                            put("content", resultText(it))
                        }
                    }
                },
        )
    }

    private fun invalidSchema(): Nothing = throw ProviderFailure(
        "A tool argument schema is unsupported. Nothing was sent.",
    )

    /**
     * Checks a tool input schema against a narrow subset. Only whitelisted keys are allowed, every
     * node needs one of the seven JSON types, the root must be an object, and nesting may go at
     * most 16 levels below the root. It throws on the first violation and returns normally
     * otherwise.
     */
    internal fun validateSchema(schema: JsonObject, depth: Int = 0) {
        if (depth > 16 || schema.keys.any { it !in schemaKeys } ||
            schema.str("type") !in setOf(
                "object",
                "array",
                "string",
                "number",
                "integer",
                "boolean",
                "null",
            )
        ) invalidSchema()
        if (depth == 0 && schema.str("type") != "object") invalidSchema()
        (schema["properties"] as? JsonObject)?.values?.forEach {
            // Each property value must itself be a schema object. Nested schemas are checked
            // before this node's own shape rules.
            validateSchema(it as? JsonObject ?: invalidSchema(), depth + 1)
        }
        // "properties" is allowed only on object types and must be a JSON object.
        if (schema["properties"] != null && (schema["properties"] !is JsonObject ||
                schema.str("type") != "object")
        ) invalidSchema()
        schema["items"]?.let {
            // "items" requires the array type and must be a single schema object, not a list of
            // schemas.
            if (schema.str("type") != "array") invalidSchema()
            validateSchema(it as? JsonObject ?: invalidSchema(), depth + 1)
        }
        schema["additionalProperties"]?.let {
            val primitive = it as? JsonPrimitive
            // additionalProperties must be a literal true or false. A nested schema or the string
            // "false" is rejected.
            if (primitive == null || primitive.isString || primitive.booleanOrNull == null) {
                invalidSchema()
            }
        }
        schema["required"]?.let {
            // "required" must be a duplicate-free array of strings on an object schema. Its names
            // are not checked against properties.
            if (schema.str("type") != "object" || it !is JsonArray ||
                !it.all { item -> item is JsonPrimitive && item.isString } ||
                it.distinct().size != it.size
            ) invalidSchema()
        }
        schema["enum"]?.let {
            // "enum" must be a non-empty array; its members are not type-checked against the
            // schema.
            if (it !is JsonArray || it.isEmpty()) invalidSchema()
        }
        // Bound keywords must be finite, unquoted numbers. Lengths and item counts must also be
        // non-negative whole numbers, so maxLength 2.0 passes but 2.5 or -1 fail. Each keyword
        // must also suit its type: minimum and maximum need integer or number, lengths need
        // string, and item counts need array.
        listOf(
            "minimum",
            "maximum",
            "minLength",
            "maxLength",
            "minItems",
            "maxItems",
        ).forEach { key ->
            schema[key]?.let {
                val number = it as? JsonPrimitive ?: invalidSchema()
                val value = number.doubleOrNull ?: invalidSchema()
                if (number.isString || !value.isFinite() ||
                    (key !in setOf("minimum", "maximum") &&
                        (value < 0 || value % 1.0 != 0.0))
                ) invalidSchema()
                if (key in setOf("minimum", "maximum") &&
                    schema.str("type") !in setOf("integer", "number")
                ) invalidSchema()
                if (key in setOf("minLength", "maxLength") && schema.str("type") != "string") {
                    invalidSchema()
                }
                if (key in setOf("minItems", "maxItems") && schema.str("type") != "array") {
                    invalidSchema()
                }
            }
        }
        // Each lower bound must not exceed its upper bound. Equal values, such as minLength 3 with
        // maxLength 3, are allowed.
        listOf("minimum" to "maximum", "minLength" to "maxLength", "minItems" to "maxItems")
            .forEach { (lowKey, highKey) ->
                val low = schema[lowKey]?.jsonPrimitive?.doubleOrNull
                val high = schema[highKey]?.jsonPrimitive?.doubleOrNull
                if (low != null && high != null && low > high) invalidSchema()
            }
    }

    /**
     * Expects a schema that already passed validateSchema, because nested schemas are cast with
     * jsonObject without further checks. The enum is tested first, and a value in the enum must
     * still pass the type check. An unknown type returns false.
     */
    internal fun validArguments(schema: JsonObject, value: JsonElement): Boolean {
        (schema["enum"] as? JsonArray)?.let { if (value !in it) return false }
        val primitive = value as? JsonPrimitive
        // String length counts code points, so "a😀" has length 2, not its 3 UTF-16 units. Numbers
        // are parsed as BigDecimal, and integer means the scale is at most zero after stripping
        // trailing zeros: 5.0 counts as an integer and 5.5 does not.
        return when (schema.str("type")) {
            "object" -> {
                if (value !is JsonObject) return false
                val props = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
                // Every name listed in "required" must be present as a key in the value.
                if (schema.array("required").any { it.jsonPrimitive.content !in value }) {
                    return false
                }
                // Extra keys are refused only when additionalProperties is exactly false.
                // Otherwise keys without a property schema are accepted without checks.
                if (schema["additionalProperties"] == JsonPrimitive(false) &&
                    value.keys.any { it !in props }
                ) return false
                value.all { (key, item) ->
                    props[key]?.let { validArguments(it.jsonObject, item) } ?: true
                }
            }
            "array" -> {
                // The array size is checked against minItems and maxItems first, then each element
                // against items when items is present.
                value is JsonArray && withinBounds(
                    schema,
                    value.size.toDouble(),
                    "minItems",
                    "maxItems",
                ) &&
                    value.all {
                        schema["items"]?.let { nested -> validArguments(nested.jsonObject, it) }
                            ?: true
                    }
            }
            "string" -> primitive?.isString == true &&
                withinBounds(
                    schema,
                    primitive.content.codePointCount(0, primitive.content.length).toDouble(),
                    "minLength",
                    "maxLength",
                )
            "number", "integer" -> primitive != null && !primitive.isString &&
                primitive.content.toBigDecimalOrNull()?.let { number ->
                    schema.str("type") == "number" || number.stripTrailingZeros().scale() <= 0
                } == true && withinBounds(
                    schema,
                    number = primitive.content.toBigDecimal(),
                    lowKey = "minimum",
                    highKey = "maximum",
                )
            "boolean" -> primitive?.let { !it.isString && it.booleanOrNull != null } == true
            "null" -> value == JsonNull
            else -> false
        }
    }

    /**
     * Compares numbers as exact decimals, with both bounds inclusive, so 10 passes minimum 0 and
     * maximum 10. A missing or unparseable bound sets no limit.
     */
    private fun withinBounds(
        schema: JsonObject,
        number: java.math.BigDecimal,
        lowKey: String,
        highKey: String,
    ): Boolean = (schema[lowKey]?.jsonPrimitive?.content?.toBigDecimalOrNull()
        ?.let { number >= it } ?: true) &&
        (schema[highKey]?.jsonPrimitive?.content?.toBigDecimalOrNull()
            ?.let { number <= it } ?: true)

    /**
     * Double-based bounds for lengths and item counts, which the caller converts from Int. As
     * above, both ends are inclusive and a missing bound sets no limit.
     */
    private fun withinBounds(schema: JsonObject, value: Double, lowKey: String, highKey: String): Boolean =
        (schema[lowKey]?.jsonPrimitive?.doubleOrNull?.let { value >= it } ?: true) &&
            (schema[highKey]?.jsonPrimitive?.doubleOrNull?.let { value <= it } ?: true)
}
