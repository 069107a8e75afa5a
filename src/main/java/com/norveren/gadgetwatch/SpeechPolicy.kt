/*
 * Pure rules for on-device speech: ranking installed voices, picking one, warning about media
 * volume, and turning TextToSpeech error codes into messages. choose expects the output of order.
 * The saved voice wins when it is present; otherwise the top-ranked voice is used.
 */
package com.norveren.gadgetwatch

import android.speech.tts.TextToSpeech
import java.util.Locale

internal object SpeechPolicy {
    /**
     * The sort keys apply in turn. The default voice comes first because false sorts before true.
     * Locale closeness comes next, then language tag and id as stable tie-breaks.
     */
    fun order(
        voices: List<InstalledSpeechVoice>,
        defaultId: String?,
        locale: Locale,
    ) = voices.sortedWith(
        compareBy<InstalledSpeechVoice>(
            { it.id != defaultId },
            { voice ->
                when {
                    voice.locale == locale -> 0
                    // Rank 1 matches language, country and script but differs elsewhere, for
                    // example in the variant.
                    voice.locale.language == locale.language && voice.locale.country == locale.country &&
                        voice.locale.script == locale.script -> 1
                    // For locale en-US, an en-GB voice ranks 2, and a voice in another language
                    // ranks 4.
                    voice.locale.language == locale.language && voice.locale.script == locale.script -> 2
                    voice.locale.language == locale.language -> 3
                    else -> 4
                }
            },
            { it.locale.toLanguageTag() },
            { it.id },
        ),
    )

    /**
     * Returns null only when ordered is empty.
     */
    fun choose(ordered: List<InstalledSpeechVoice>, savedId: String) =
        ordered.firstOrNull { it.id == savedId }?.id ?: ordered.firstOrNull()?.id

    fun volumeHint(volume: Int, max: Int, muted: Boolean): String? = when {
        muted || volume == 0 -> "Media audio is muted. Raise media volume with the phone's volume buttons, then try Listen again."
        // For example, 2/15 is about 0.13, so a hint is shown, while 3/15 is 0.2, so none is. A
        // non-positive max never gives this hint.
        max > 0 && volume > 0 && volume.toDouble() / max <= 0.15 ->
            "Media volume is low ($volume/$max). Use the phone's volume buttons if needed."
        else -> null
    }

    fun error(code: Int) = when (code) {
        TextToSpeech.ERROR_INVALID_REQUEST -> "The speech engine could not read this text. Try another installed voice."
        // Both network codes share one message.
        TextToSpeech.ERROR_NETWORK,
        TextToSpeech.ERROR_NETWORK_TIMEOUT,
        -> "This voice requested a network connection. Choose an installed offline voice in Listening settings."
        TextToSpeech.ERROR_NOT_INSTALLED_YET ->
            "This voice is still downloading. Finish installing Android voice data, then try Listen again."
        TextToSpeech.ERROR_SERVICE ->
            "The Android speech engine stopped. Try Listen again to reconnect, or check Android voice settings."
        TextToSpeech.ERROR_OUTPUT ->
            "Android audio output is unavailable. Check Sound settings and connected audio devices, then try Listen again."
        else -> "Speech could not play. Check installed voice data or choose another voice in Listening settings."
    }
}
