/*
 * Merges imported skill bundles into saved state, replacing any saved bundle with the same id, and
 * enforces count and size limits before reporting status.
 */
package com.norveren.gadgetwatch

internal class InstallSkillsAction(
    private val bundles: List<SkillBundle>,
    private val instructionsOnly: Boolean,
    private val controller: AgentController,
) {
    suspend operator fun invoke() {
        require(bundles.isNotEmpty())
        // An instructions-only import drops attached files.
        val incoming = if (instructionsOnly) bundles.map { it.copy(files = emptyMap()) } else bundles
        controller.write { saved ->
            val retained = saved.agents.skills.filterNot { existing -> incoming.any { it.id == existing.id } }
            val skills = retained + incoming
            require(skills.size <= 50)
            // Size counts the UTF-8 bytes of instructions plus every file name and content across
            // all kept and new bundles.
            if (skills.sumOf { bundle -> bundle.instructions.toByteArray().size + bundle.files.entries.sumOf { it.key.toByteArray().size + it.value.toByteArray().size } } > 5 * 1024 * 1024) {
                throw ProviderFailure("Saved skills exceed 5 MiB. Remove a bundle or import instructions only.")
            }
            saved.copy(agents = saved.agents.copy(skills = skills))
        }
        controller.status("Skill imported. Select it in a profile to use it.")
    }
}
