/*
 * Sorts host tasks newest first by comparing updatedAt with the arguments swapped.
 */
package com.norveren.gadgetwatch

import kotlin.comparisons.compareValues

private class UpdatedAtDescending : Comparator<HostTask> {
    override fun compare(a: HostTask, b: HostTask): Int = compareValues(b.updatedAt, a.updatedAt)
}
