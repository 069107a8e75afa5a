package com.norveren.gadgetwatch

// Host tasks ordered newest first, as used when refreshing the task list.
internal fun refreshTasksNowNewestFirst(tasks: List<HostTask>): List<HostTask> =
    tasks.sortedByDescending { it.updatedAt }
