/*
 * Stand-in for the web search services SharedSearch calls: Ollama Cloud web_search / web_fetch
 * (ollama.com/api/...) and Moonshot (Kimi) search / fetch (api.moonshot.ai/v1/tools/...). Results
 * are built from the query or the URL; a missing or wrong key gets the service's 401.
 */
package standin

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Search hits for a query: title and URL of each, shared with the providers' own web search. */
fun searchResults(query: String, count: Int = 3): List<Pair<String, String>> {
    val slug = query.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).ifEmpty { "query" }
    // Hits are invented from the query rather than searched: each title echoes it, each URL is an
    // example.com slug of it, and the count is held to 1 to 10, whereas the real services return
    // pages found on the web.
    return (1..count.coerceIn(1, 10)).map { "Result $it for $query" to "https://www.example.com/$slug/$it" }
}

private fun pageText(query: String, index: Int) = "Page $index says this about $query: it has ${query.length} letters."

private fun searchKeyed(call: Call, service: String, answer: (JsonObject) -> JsonObject): Answer {
    if (call.bearer == null || call.bearer != StandIn.keys[service]) return Answer.json(401, denial(service))
    return Answer.json(200, answer(call.json()))
}

internal fun StandIn.searchRoutes() {
    route("ollama.com", "/api/web_search") { call ->
        searchKeyed(call, "ollama") { body ->
            val query = body["query"]!!.jsonPrimitive.content
            buildJsonObject {
                putJsonArray("results") {
                    searchResults(query, body["max_results"]?.jsonPrimitive?.content?.toIntOrNull() ?: 3).forEachIndexed { i, (title, url) ->
                        add(buildJsonObject { put("title", title); put("url", url); put("content", pageText(query, i + 1)) })
                    }
                }
            }
        }
    }
    route("ollama.com", "/api/web_fetch") { call ->
        searchKeyed(call, "ollama") { body ->
            val url = body["url"]!!.jsonPrimitive.content
            // The URL is never fetched and links stay empty, whereas Ollama's web_fetch reads the
            // page itself.
            buildJsonObject { put("title", "Page at $url"); put("content", pageText(url, 1)); putJsonArray("links") {} }
        }
    }
    route("api.moonshot.ai", "/v1/tools/search") { call ->
        searchKeyed(call, "kimi") { body ->
            val query = body["text_query"]!!.jsonPrimitive.content
            buildJsonObject {
                putJsonArray("search_results") {
                    searchResults(query, body["limit"]?.jsonPrimitive?.content?.toIntOrNull() ?: 3).forEachIndexed { i, (title, url) ->
                        add(buildJsonObject {
                            put("title", title); put("url", url); put("snippet", pageText(query, i + 1))
                            putJsonArray("chunks") { add(buildJsonObject { put("text", pageText(query, i + 1)) }) }
                        })
                    }
                }
            }
        }
    }
    route("api.moonshot.ai", "/v1/tools/fetch") { call ->
        searchKeyed(call, "kimi") { body ->
            val url = body["url"]!!.jsonPrimitive.content
            buildJsonObject { put("title", "Page at $url"); put("url", url); put("markdown", pageText(url, 1)) }
        }
    }
}
