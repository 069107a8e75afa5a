/*
 * Validates a profile, then saves it, replacing any saved profile that has the same id.
 */
package com.norveren.gadgetwatch

internal suspend fun AgentController.saveProfileBody(profile: AgentProfile) {
    require(profile.name.isNotBlank() && profile.name.length <= 60 && profile.mode in setOf("phone", "host"))
    require(profile.id.isNotBlank() && profile.id.toByteArray().size <= 128 && '\u0000' !in profile.id)
    write { saved ->
        val profiles = saved.agents.profiles.filterNot { it.id == profile.id } + profile
        // Limits are checked on the merged list, so replacing a profile when 20 exist still leaves
        // 20 and passes.
        require(profiles.size <= 20 && profiles.count { it.pinned } <= 5)
        saved.copy(agents = saved.agents.copy(profiles = profiles))
    }
    status("Profile saved. Changes apply to the next request.")
}
