/*
 * Checks and stores quiet-hours minutes and muted profile ids in the agent notification settings.
 * The copy-and-write runs inside mutate while backgroundGate is held. The start minute may be
 * later than the end minute; for example, 1320 and 420 pass the check.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.sync.withLock

internal suspend fun AgentController.setBackgroundNotificationPolicy(
    quietStartMinute: Int,
    quietEndMinute: Int,
    mutedProfiles: Set<String>
) = mutate {
    // -1 for both minutes turns quiet hours off; otherwise both must be a minute of the day.
    require(
        (quietStartMinute == -1 && quietEndMinute == -1) ||
            (quietStartMinute in 0..1439 &&
                quietEndMinute in 0..1439)
    )
    backgroundGate.withLock {
        write {
            // Only the first 100 ids in the set's iteration order are kept; any others are dropped
            // without error.
            it.copy(
                agents = it.agents.copy(
                    notifications = it.agents.notifications.copy(
                        mutedProfileIds = mutedProfiles.take(100).toSet(),
                        quietHoursStart = quietStartMinute,
                        quietHoursEnd = quietEndMinute
                    )
                )
            )
        }
    }
}
