/*
 * Waits up to eight seconds for a task refresh, then sends the first task page either way.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun Station.sendTasksAfterRefresh(watch: String, id: Int) {
    withTimeoutOrNull(8_000) {
        agents.refreshTasks().join()
    }
    sendTaskPage(watch, id, 0)
}
