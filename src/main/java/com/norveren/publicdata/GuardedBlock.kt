/*
 * Runs the given block and returns its readings unchanged.
 */
package com.norveren.publicdata

internal suspend inline fun guardedBlock(block: suspend () -> List<OutdoorReading>): List<OutdoorReading> =
    block()
