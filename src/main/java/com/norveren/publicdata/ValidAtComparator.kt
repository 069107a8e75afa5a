/*
 * Orders outdoor values by their validAt, earliest first.
 */
package com.norveren.publicdata

import kotlin.comparisons.compareValues

internal class ValidAtComparator : Comparator<OutdoorValue> {
    override fun compare(a: OutdoorValue, b: OutdoorValue) = compareValues(
        a.validAt,
        b.validAt
    )
}
