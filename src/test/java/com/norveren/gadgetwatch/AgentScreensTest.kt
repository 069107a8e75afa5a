/*
 * Walks the settings screens through the UiTestBase tap, type and wait helpers against the StandIn
 * servers: tools and the Outside brief, profiles, MCP connections with a tool-call approval, and
 * host pairing with tasks and schedules. Each step waits for the status text the app shows before
 * going on.
 */
package com.norveren.gadgetwatch

import org.junit.Assert.assertFalse
import org.junit.Test
import standin.HostStandIn
import standin.StandIn

class AgentScreensTest : UiTestBase() {
    /**
     * Opens a settings section by its label.
     */
    private fun settings(section: String) {
        tap("Settings")
        tap(section)
    }

    /**
     * Picks a place found by the Open-Meteo search and one weather source, then turns the brief on
     * and off again.
     */
    @Test fun toolsSaveAndOutsideBrief() {
        setUpAnswers()
        settings("Tools")
        tap("Use tools")
        tap("Save tools")
        waitFor("Tools saved.", substring = true)
        tap("Set up Outside brief")
        type("City and country", "Portland, OR")
        tap("Search Open-Meteo")
        waitFor("Choose a place.")
        tap("Portland", substring = true)
        tap("Current weather · Open-Meteo")
        tap("Send this place", substring = true)
        tap("Use this selection")
        waitFor("On · Portland", substring = true)
        tap("Turn off")
        waitFor("Off")
    }

    @Test fun profilesAddEditAndRevoke() {
        settings("Profiles")
        tap("Add profile")
        type("Name", "Desk")
        tap("Save")
        waitFor("Profile saved.")
        waitFor("Desk")
        tap("Edit")
        tap("Pin on the watch")
        tap("Save")
        waitFor("Profile saved.")
        tap("Revoke all tool grants")
        waitFor("Tool grants revoked. Future calls will ask again.")
    }

    /**
     * The saved connection must be tested before its tools can be enabled, and the profile must
     * include "Notes" before a call can run. "Allow once" must not also offer the per-profile
     * option afterwards.
     */
    @Test fun connectionsSaveTestEnableRunAndApprove() {
        settings("Connections")
        tap("Add MCP server")
        type("Name", "Notes")
        type("HTTPS MCP URL", StandIn.base + "/mcp")
        tap("Save")
        waitFor("Connection saved. Test it to review available tools.")
        tap("Test connection")
        waitFor("Connected:", substring = true)
        toggleFirst()
        waitFor("Tool enabled", substring = true)
        tap("Profiles")
        tap("Edit")
        tap("Notes")
        tap("Save")
        waitFor("Profile saved.")
        tap("Connections")
        tap("Run and attach result")
        type("Arguments (JSON object)", """{"a": 2, "b": 3}""")
        tap("Review call")
        tap("Allow once")
        waitFor("Result attached to your next phone question.")
        assertFalse(has("Allow for this profile"))
    }

    /**
     * Pairs a computer, refreshes tasks, and runs a schedule from add through run, pause and
     * delete before forgetting the computer.
     */
    @Test fun tasksPairRefreshAndSchedules() {
        settings("Connections")
        tap("Pair a computer")
        type("Name", "Desk")
        type("HTTPS host URL", StandIn.base)
        type("Pairing code", HostStandIn.code)
        tap("Pair")
        waitFor("Computer paired. Add a background profile to send it tasks.")
        tap("Tasks")
        tap("Refresh")
        waitFor("Tasks refreshed.")
        tap("Schedules")
        tap("Add schedule")
        type("Name", "Morning")
        type("Prompt", "Summarise the news")
        tap("Save schedule")
        // The save chains a refresh, whose status can replace this one before a frame shows it.
        waitUntil("schedule saved") { has("Schedule saved on Desk.") || has("Schedules refreshed.") }
        tap("Run now")
        tap("Pause")
        waitFor("Resume")
        tap("Delete")
        // The deleted schedule's name leaving the screen is the only sign that the delete
        // finished.
        waitUntil("schedule deleted") { !has("Morning") }
        tap("Notifications")
        waitFor("Task notifications")
        settings("Connections")
        tap("Forget on this phone")
        waitFor("Computer forgotten on this phone.", substring = true)
    }
}
