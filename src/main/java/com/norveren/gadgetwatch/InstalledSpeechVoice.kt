/*
 * Pairs an installed speech voice's identifier with its locale.
 */
package com.norveren.gadgetwatch

import java.util.Locale

data class InstalledSpeechVoice(
    val id: String,
    val locale: Locale
)
