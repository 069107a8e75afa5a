/*
 * Records which tools each provider offers natively, checks a Config's tool settings, and builds a
 * one-line summary of them. validate returns at once when tools are off. Otherwise it throws
 * ProviderFailure with a user-facing message at the first problem found. summary lists the enabled
 * tools in a fixed order and names the search service unless it is native.
 */
package com.norveren.gadgetwatch

object ToolCatalog {
    /**
     * Allowed values for tools.searchService; native defers search and page reading to nativeTools
     * of the chat provider.
     */
    val services = listOf("native", "openai", "ollama", "kimi")

    /**
     * Unknown providers get an empty set, so every hosted-tool check in validate rejects them.
     */
    fun nativeTools(provider: String): Set<String> = when (provider) {
        "anthropic" -> setOf("web_search", "web_fetch", "code_execution")
        "gemini" -> setOf("web_search", "web_fetch", "code_execution", "maps")
        "openai" -> setOf("web_search", "code_execution")
        "openrouter" -> setOf("web_search", "web_fetch", "datetime")
        "ollama" -> setOf("web_search", "web_fetch")
        "kimi" -> setOf("web_search", "web_fetch")
        "xai" -> setOf("web_search", "code_execution", "x_search")
        "mistral" -> setOf("web_search", "code_execution")
        else -> emptySet()
    }

    fun validate(settings: Config) {
        val tools = settings.tools
        if (!tools.enabled) return
        // OutsideBrief's checks run before the ones in this object, so any failure they raise is
        // reported first.
        OutsideBrief.validate(settings)
        fun reject(message: String): Nothing = throw ProviderFailure(message)
        if (tools.searchService !in services) reject("Choose a search service in Tools.")
        // Checked before the tool mix, so maxCalls of 0 or 4 fails even when the chosen tools are
        // valid.
        if (tools.maxCalls !in 1..3) reject("Choose a tool budget between one and three calls.")
        val native = nativeTools(settings.provider)
        // Only the first matching branch rejects, so each call reports a single problem.
        when {
            !tools.webSearch && !tools.webFetch && !tools.codeExecution && !tools.xSearch && !tools.maps && !tools.clock && !tools.outsideEnabled ->
                reject("Choose at least one tool, or turn tools off.")
            // Example: searchService openai with Read links on and Web search off fails here,
            // whatever the chat provider supports.
            tools.searchService == "openai" && tools.webFetch && !tools.webSearch ->
                reject("OpenAI combines search and page reading. Enable Web search, or choose Ollama Cloud or Kimi for Read links only.")
            tools.searchService == "native" && (
                (tools.webSearch && "web_search" !in native) ||
                    (tools.webFetch && "web_fetch" !in native)
                ) ->
                reject("This provider needs a search service. Choose one in Tools using its saved key.")
            tools.codeExecution && "code_execution" !in native -> reject("This provider does not offer hosted calculations. Turn them off in Tools.")
            tools.xSearch && "x_search" !in native -> reject("X search is available with xAI. Turn it off in Tools.")
            tools.clock && "datetime" !in native -> reject("This provider does not offer the current-time tool. Turn it off in Tools.")
            // Maps needs provider gemini and a model from this exact set; any other name,
            // including an unlisted variant, is rejected.
            tools.maps && !(
                settings.provider == "gemini" && settings.model in setOf(
                    "gemini-3.8-flash",
                    "gemini-3.7-flash",
                    "gemini-3.6-flash",
                    "gemini-3.5-flash-lite",
                    "gemini-3.5-flash",
                    "gemini-3.1-pro-preview",
                    "gemini-3.1-flash-lite",
                    "gemini-3-flash-preview",
                    "gemini-2.5-pro",
                    "gemini-2.5-flash",
                    "gemini-2.5-flash-lite"
                )
                ) ->
                reject("Maps is not available for this model. Choose a supported Gemini model or turn Maps off.")
        }
    }

    fun summary(settings: Config): String {
        val tools = settings.tools
        if (!tools.enabled) return "Tools off"
        val parts = mutableListOf<String>()
        if (tools.webSearch) parts += "Web search"
        if (tools.webFetch) parts += "Read links"
        if (tools.codeExecution) parts += "Calculations"
        if (tools.xSearch) parts += "X search"
        if (tools.maps) parts += "Maps"
        if (tools.clock) parts += "Current time"
        // The outside entry is listed even when no place is set, and then shows choose place
        // instead of a name.
        if (tools.outsideEnabled) {
            val areaName = tools.outside?.place?.name ?: "choose place"
            parts += "Outside brief · $areaName"
        }
        // A non-native service shows its catalog label, or its raw id when ProviderCatalog.find
        // returns null.
        val via = if (tools.searchService == "native") "" else " · search via ${ProviderCatalog.find(tools.searchService)?.label ?: tools.searchService}"
        // With no tool enabled, parts is empty, so the result is only the via text, which is empty
        // when the service is native.
        return parts.joinToString(" · ") + via
    }
}
