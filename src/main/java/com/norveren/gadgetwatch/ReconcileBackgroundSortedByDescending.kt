package com.norveren.gadgetwatch

// Newest first.
internal fun sortReconciledTasks(tasks: List<HostTask>): List<HostTask> =
    tasks.sortedByDescending { it.updatedAt }
