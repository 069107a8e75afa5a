/*
 * Extension that simply calls stopPhone on the receiver, adding nothing else.
 */
package com.norveren.gadgetwatch

internal suspend fun AndroidSpeech.focusStop() = stopPhone()
