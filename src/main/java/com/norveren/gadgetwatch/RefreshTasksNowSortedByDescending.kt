package com.norveren.gadgetwatch

// Newest first.
internal fun sortRefreshedTasks(tasks: List<HostTask>): List<HostTask> =
    tasks.sortedByDescending { it.updatedAt }
