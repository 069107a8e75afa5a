/*
 * The "Check saved setup" request and its state: one short fixed conversation sent through the
 * answer path, and the phase and message the settings screen shows.
 */
package com.norveren.gadgetwatch

object ProviderCheck {
    val messages = listOf("user" to "Reply with one short sentence to confirm this setup works.")

    fun hasUnsavedChanges(config: Config, provider: String, model: String, endpoint: String, workspace: String, apiKey: String): Boolean =
        provider != config.provider || model != config.model || endpoint != config.endpoint ||
            workspace != config.anthropicWorkspace || apiKey.isNotBlank()
}

enum class ProviderCheckPhase { NOT_CHECKED, CHECKING, RESPONDED, FAILED, CANCELLED }

data class ProviderCheckState(val phase: ProviderCheckPhase = ProviderCheckPhase.NOT_CHECKED, val message: String = "") {
    val running: Boolean get() = phase == ProviderCheckPhase.CHECKING
}
