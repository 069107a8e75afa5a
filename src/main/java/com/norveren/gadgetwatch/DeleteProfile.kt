/*
 * Deletes a stored profile, its grants and any selection of it in one write, then reports a
 * status.
 */
package com.norveren.gadgetwatch

internal suspend fun AgentController.deleteProfile(id: String) {
    // The phone profile can never be deleted; require throws IllegalArgumentException.
    require(id != "phone")
    write { saved ->
        val agents = saved.agents
        val profiles = agents.profiles.filterNot { it.id == id }
        val selected = if (agents.selected == id) "phone" else agents.selected
        saved.copy(agents = agents.copy(profiles = profiles, selected = selected, grants = agents.grants.filterNot { g -> g.profileId == id }))
    }
    status("Profile removed.")
}
