package com.norveren.publicdata

import kotlinx.serialization.json.JsonObject

/** A checked public reply; payload is null for a not-found reply that the caller allowed. */
internal class OutdoorResponse(val payload: JsonObject?)

/** The deepest nesting of objects and arrays in a JSON text; brackets inside strings don't count. */
internal fun outdoorJsonDepth(text: String): Int {
    var depth = 0
    var deepest = 0
    var inString = false
    var escaped = false
    for (c in text) {
        when {
            escaped -> escaped = false
            inString -> if (c == '\\') escaped = true else if (c == '"') inString = false
            c == '"' -> inString = true
            c == '{' || c == '[' -> deepest = maxOf(deepest, ++depth)
            c == '}' || c == ']' -> depth--
        }
    }
    return deepest
}
