package com.norveren.gadgetwatch

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user-installed skill bundle: SKILL.md instructions plus optional companion files.
 */
@Serializable data class SkillBundle(
    @SerialName("") val id: String,
    val name: String,
    val description: String,
    /** SKILL.md body. */
    val instructions: String,
    val source: String = "",
    val sha256: String = "",
    /** Relative path -> companion file content. */
    val files: Map<String, String> = emptyMap(),
    val requiresHost: Boolean = false,
)
