package com.norveren.gadgetwatch

// Host tasks ordered newest first, as used when reconciling background receipts.
internal fun reconcileBackgroundNewestFirst(tasks: List<HostTask>): List<HostTask> =
    tasks.sortedByDescending { it.updatedAt }
