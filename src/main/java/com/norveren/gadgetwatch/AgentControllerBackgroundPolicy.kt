/*
 * Checks that the quiet-hours minutes are both unset or both valid, then stores them with the
 * muted profiles while holding backgroundGate.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.sync.withLock

suspend fun AgentController.setBackgroundNotificationPolicy(
    quietStartMinute: Int,
    quietEndMinute: Int,
    mutedProfiles: Set<String>,
) {
    // Either both unset (-1) or both valid minutes of the day.
    require(
        (quietStartMinute == -1 && quietEndMinute == -1) ||
            (quietStartMinute in 0..1439 && quietEndMinute in 0..1439),
    )
    backgroundGate.withLock {
        write {
            // Keeps only the first 100 muted profiles in iteration order. Other agent and
            // notification fields carry over through copy.
            it.copy(
                agents = it.agents.copy(
                    notifications = it.agents.notifications.copy(
                        mutedProfiles = mutedProfiles.take(100).toSet(),
                        quietStartMinute = quietStartMinute,
                        quietEndMinute = quietEndMinute,
                    ),
                ),
            )
        }
    }
}
