/*
 * Merges imported skill bundles into the saved agents in one write, replacing bundles with
 * matching ids and capping the result at 50 bundles and 5 MiB.
 */
package com.norveren.gadgetwatch

internal suspend fun AgentController.installSkills(bundles: List<SkillBundle>, instructionsOnly: Boolean) {
    require(bundles.isNotEmpty())
    // With instructionsOnly, every bundle's files are emptied, so only its instructions are saved.
    val selected = if (instructionsOnly) bundles.map { it.copy(files = emptyMap()) } else bundles
    write { saved ->
        val kept = saved.agents.skills.filterNot { old -> selected.any { new -> new.id == old.id } }
        val merged = kept + selected
        require(merged.size <= 50)
        fun bytes(value: String) = value.toByteArray(Charsets.UTF_8).size
        // Counts the UTF-8 bytes of instructions plus every file's key and value across all merged
        // bundles.
        if (merged.sumOf { bundle -> bytes(bundle.instructions) + bundle.files.entries.sumOf { bytes(it.key) + bytes(it.value) } } > 5 * 1024 * 1024) {
            throw ProviderFailure("Saved skills exceed 5 MiB. Remove a bundle or import instructions only.")
        }
        saved.copy(agents = saved.agents.copy(skills = merged))
    }
    status("Skill imported. Select it in a profile to use it.")
}
