/*
 * Derives the effective model config from saved state, builds hashed tool names and revision
 * fingerprints, assembles a profile's skill instructions, picks its active tools and checks tool
 * arguments. Rule failures are thrown as ProviderFailure.
 */
package com.norveren.gadgetwatch

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

object AgentPolicy {
    /**
     * Provider, model, endpoint and tools are overridden only when the selected profile has an
     * answer; otherwise the saved config is returned unchanged.
     */
    fun config(saved: Saved): Config {
        val profile = saved.agents.profile()
        val configured = profile.answer?.let { answer ->
            saved.config.copy(
                provider = profile.provider,
                model = answer.model,
                endpoint = answer.endpoint,
                tools = answer.tools,
            )
        }
        return configured ?: saved.config
    }

    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The 16-character hash prefix keeps names distinct when connections share a tool name or when
     * sanitizing merges names. For example, "get.file" becomes "get_file", capped at 40
     * characters.
     */
    fun toolName(connectionId: String, tool: String): String =
        "mcp_${digest("$connectionId\u0000$tool").take(16)}_${tool.replace(Regex("[^A-Za-z0-9_]"), "_").take(40)}"

    /**
     * A change to the URL, transport, auth, secret or tool revision yields a new digest.
     */
    fun revision(connection: McpConnection, tool: McpTool, secret: String?): String =
        digest("${connection.url}\n${connection.transport}\n${connection.auth}\n${secret ?: ""}\n${tool.revision}")

    fun instructions(state: AgentState, profile: AgentProfile): String {
        // Skills keep the profile's order, and an unknown id fails instead of being skipped.
        val bundles = profile.skills.map { id ->
            state.skills.firstOrNull { it.id == id } ?: throw ProviderFailure("A selected skill was removed. Review this profile.")
        }
        if (profile.mode == "phone" && bundles.any { it.requiresHost }) {
            throw ProviderFailure("A selected skill needs a computer. Import instructions only or use a background profile.")
        }
        val text = bundles.joinToString("\n\n") { SkillContext.render(it) }
        // The limit counts encoded bytes, not characters.
        if (text.toByteArray().size > MAX_SKILL_CONTEXT) {
            throw ProviderFailure("Selected skills exceed the 32 KiB phone context limit. Select fewer skills.")
        }
        return text
    }

    fun activeTools(state: AgentState, profile: AgentProfile): List<McpTool> = state.tools.filter { tool ->
        state.connections.any { connection ->
            connection.id == tool.connectionId && connection.enabled &&
                connection.id in profile.connections && tool.name in connection.enabledTools
        }
    }

    @Throws(ProviderFailure::class)
    fun validateArguments(schema: JsonObject, args: JsonObject) {
        // The schema is validated before the arguments are matched against it and then
        // size-checked.
        AgentToolAdapters.validateSchema(schema)
        if (!AgentToolAdapters.validArguments(schema, args)) throw ProviderFailure("Tool arguments do not match its schema.")
        if (args.toString().toByteArray().size > 16 * 1024) throw ProviderFailure("Tool arguments exceed 16 KiB.")
    }

    const val MAX_SKILL_CONTEXT = 32 * 1024
}
