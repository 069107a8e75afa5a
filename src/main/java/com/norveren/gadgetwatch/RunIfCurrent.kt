/*
 * Runs block only when session reports the given generation as current.
 */
package com.norveren.gadgetwatch

internal suspend fun AndroidSpeech.runIfCurrent(
    generation: Long,
    block: () -> Unit,
) {
    if (session.current(generation)) block()
}
