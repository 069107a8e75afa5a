/*
 * Holds the fixed list of model providers the app offers, each with its identifier, default model
 * and accepted model names, and migrates saved settings when those defaults change. find looks
 * entries up by id. refreshDefaults uses find to replace any model that still equals an earlier
 * shipped default with the current default, in the active config and in every per-provider config.
 * It runs only for data whose catalogRevision is below REVISION and then stamps REVISION, so each
 * saved value is migrated once.
 */
package com.norveren.gadgetwatch

/** Bump REVISION when a shipped default must migrate. */
object ProviderCatalog {
    /**
     * This is compared with Saved.catalogRevision, and saved data at or above this value passes
     * through refreshDefaults unchanged.
     */
    const val REVISION = 1
    /**
     * This holds the same string as that entry's defaultModel below, and changing one does not
     * change the other.
     */
    const val OPENAI_DEFAULT = "gpt-5.6-terra"

    /**
     * Arguments are positional. The id that find matches comes first, and the default model that
     * refreshDefaults installs comes third. The last entry passes one argument fewer, so it takes
     * ProviderSpec's default for the final parameter. Order matters in that find returns the first
     * entry with a given id.
     */
    val all = listOf(
        ProviderSpec(
            "local-nano",
            "On phone · Gemini Nano",
            "android-system",
            "Uses Android's system model where supported. Keep this app on screen while asking. No cloud fallback.",
            "",
            listOf("android-system"),
        ),
        ProviderSpec(
            "local-gemma",
            "On phone · Gemma",
            "local-file",
            "Download Gemma or import a portable LiteRT model. No provider account needed. No cloud fallback.",
            "",
            listOf("local-file"),
        ),
        ProviderSpec(
            "openai",
            "OpenAI",
            "gpt-5.6-terra",
            "Terra balances capability and cost. GPT-6 Luna is newer and substantially cheaper for short questions. Both use direct-answer mode.",
            "https://platform.openai.com/api-keys",
            listOf("gpt-5.6-terra", "gpt-6-luna"),
        ),
        ProviderSpec(
            "anthropic",
            "Anthropic",
            "claude-sonnet-5-5",
            "Sonnet 5.5 uses direct-answer mode. Haiku 4.5 is a cheaper alternative. Unscoped keys also need a workspace ID.",
            "https://platform.claude.com/settings/keys",
            listOf("claude-sonnet-5-5", "claude-haiku-4-5"),
        ),
        ProviderSpec(
            "xai",
            "xAI",
            "grok-4.3",
            "Grok 4.3 is the lower-cost choice for short replies. Choose web search, X search and hosted calculations in Tools.",
            "https://console.x.ai/",
            listOf("grok-4.3", "grok-4.7"),
        ),
        ProviderSpec(
            "gemini",
            "Gemini",
            "gemini-3.5-flash-lite",
            "Current lightweight Gemini, with minimal thinking for short replies. Use a key from Google AI Studio.",
            "https://aistudio.google.com/apikey",
            listOf("gemini-3.5-flash-lite", "gemini-3.1-flash-lite"),
        ),
        ProviderSpec(
            "openrouter",
            "OpenRouter",
            "google/gemma-4-31b-it",
            "A low-cost general chat model through OpenRouter. Use the full provider/model ID.",
            "https://openrouter.ai/settings/keys",
            listOf("google/gemma-4-31b-it", "openai/gpt-oss-120b"),
        ),
        ProviderSpec(
            "runware",
            "Runware",
            "google:gemma@4-31b",
            "Gemma 4 uses short, direct replies. Runware text models use AIR IDs.",
            "https://my.runware.ai/",
            listOf("google:gemma@4-31b"),
        ),
        ProviderSpec(
            "huggingface",
            "Hugging Face",
            "openai/gpt-oss-120b:cheapest",
            "Routes to the lowest listed token price, with low reasoning effort. Your token needs Inference Providers permission.",
            "https://huggingface.co/settings/tokens",
            listOf("openai/gpt-oss-120b:cheapest", "openai/gpt-oss-20b:cheapest"),
        ),
        ProviderSpec(
            "mistral",
            "Mistral",
            "mistral-small-2603",
            "Mistral Small 4 balances cost and general chat, with reasoning disabled for short replies.",
            "https://console.mistral.ai/",
            listOf("mistral-small-2603", "mistral-small-latest"),
        ),
        ProviderSpec(
            "cohere",
            "Cohere",
            "command-a-plus-05-2026",
            "Command A+ currently has a free quota: 20 requests/minute and 1,000/month. R7B is an older, inexpensive metered alternative.",
            "https://dashboard.cohere.com/api-keys",
            listOf("command-a-plus-05-2026", "command-r7b-12-2024"),
        ),
        ProviderSpec(
            "ollama",
            "Ollama Cloud",
            "gemma4:31b",
            "Hosted at ollama.com, with thinking off. Use a cloud API model name; GPT-OSS uses low reasoning. No local model is started.",
            "https://ollama.com/settings/keys",
            listOf("gemma4:31b", "gpt-oss:20b"),
        ),
        ProviderSpec(
            "kimi",
            "Kimi",
            "kimi-k2.6",
            "K2.6 is the current general chat model with thinking off. Newer K3 and K2.7 Code require reasoning-history support and are not short-answer defaults.",
            "https://platform.kimi.ai/console/api-keys",
            listOf("kimi-k2.6", "kimi-k2.5"),
        ),
        ProviderSpec(
            "custom",
            "Custom endpoint",
            "",
            "Enter an HTTPS endpoint compatible with Chat Completions and its model ID.",
            "",
        ),
    )

    /**
     * Returns null for an unknown id, and refreshDefaults treats that as a reason to keep the
     * stored model.
     */
    fun find(id: String): ProviderSpec? = all.firstOrNull { it.id == id }

    /**
     * For example, a saved value at revision 0 whose mistral config holds mistral-small-latest
     * comes back with mistral-small-2603. One holding mistral-small-2603 or any other string keeps
     * it.
     */
    fun refreshDefaults(saved: Saved): Saved {
        // Data already at or past REVISION is returned as the same instance, with no copy made.
        if (saved.catalogRevision >= REVISION) return saved
        // Preserve deliberate custom choices; move stale built-in defaults.
        val oldDefaults = mapOf(
            "openai" to "gpt-4.1-mini",
            "anthropic" to "claude-sonnet-4-5",
            "gemini" to "gemini-2.5-flash",
            "openrouter" to "openai/gpt-4.1-mini",
            "huggingface" to "openai/gpt-oss-120b:fastest",
            "mistral" to "mistral-small-latest",
            "cohere" to "command-a-03-2025",
        )
        // Only an exact match with the old default for that provider is replaced. Providers
        // missing from oldDefaults get null from the map, which never equals the non-null stored
        // model, so their models stay as they are. The same holds for providers that find cannot
        // resolve.
        fun refresh(provider: String, model: String): String {
            val replacement = find(provider)?.defaultModel ?: return model
            return if (oldDefaults[provider] == model) replacement else model
        }
        // The active config is refreshed under its own provider field, and each providerConfigs
        // entry under its map key. The map keeps all its keys, and only the models change.
        return saved.copy(
            config = saved.config.copy(
                model = refresh(saved.config.provider, saved.config.model),
            ),
            providerConfigs = saved.providerConfigs.mapValues { (provider, config) ->
                config.copy(model = refresh(provider, config.model))
            },
            catalogRevision = REVISION,
        )
    }
}
