/*
 * Deletes a profile and every grant tied to its id in one saved-state update, then reports status.
 */
package com.norveren.gadgetwatch

internal class DeleteProfileAction(private val id: String, private val controller: AgentController) {
    suspend operator fun invoke() {
        // The "phone" profile is the fallback selection below, so removing it is rejected.
        require(id != "phone")
        controller.write { saved ->
            saved.copy(agents = saved.agents.copy(
                profiles = saved.agents.profiles.filterNot { it.id == id },
                selected = if (saved.agents.selected == id) "phone" else saved.agents.selected,
                grants = saved.agents.grants.filterNot { grant -> grant.profileId == id },
            ))
        }
        controller.status("Profile removed.")
    }
}
