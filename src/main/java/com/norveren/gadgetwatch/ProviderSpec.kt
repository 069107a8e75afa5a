/*
 * Describes a provider by id, label, default model, help and key URL, with the model list empty by
 * default.
 */
package com.norveren.gadgetwatch

data class ProviderSpec(
    val id: String,
    val label: String,
    val defaultModel: String,
    val help: String,
    val keyUrl: String,
    val models: List<String> = emptyList(),
)
