package com.norveren.gadgetwatch

internal suspend fun AgentController.deleteProfile(id: String) {
    // "phone" cannot be removed, because it is the fallback selection below.
    require(id != "phone")
    write { s ->
        val a = s.agents
        val profiles = a.profiles.filterNot { it.id == id }
        // Removing the selected profile falls back to "phone".
        val selected = if (a.selected == id) "phone" else a.selected
        s.copy(agents = a.copy(profiles = profiles, selected = selected, grants = a.grants.filterNot { g -> g.profileId == id }))
    }
    status("Profile removed.")
}
