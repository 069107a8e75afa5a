/*
 * Synthesizes a preview form of the text into the file, tagged with the utterance id that
 * utterance supplies.
 */
package com.norveren.gadgetwatch

import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.io.File

internal suspend fun AndroidSpeech.speakPreview(
    current: TextToSpeech,
    text: String,
    file: File,
) = utterance { id ->
    current.synthesizeToFile(
        SpokenText.preview(text), Bundle(), file, id)
}
