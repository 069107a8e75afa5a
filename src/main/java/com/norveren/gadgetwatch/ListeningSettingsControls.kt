/*
 * Builds parts of a listening-settings screen: a voice picker menu, speech-speed chips, a toggle
 * that plays or stops a sample reading, and labels and buttons whose text or presence follows the
 * current settings. All of them read and write Compose state holders passed in by the caller, so a
 * choice made in one part shows in the others on the next recomposition. The flag
 * useElevenLabsVoices and the provider string "elevenlabs" decide which menu items, hints and
 * buttons appear. Click handlers are wrapped in remember, keyed on the values they capture, so
 * each lambda is rebuilt only when one of those values changes.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Speaking speeds offered as chips, each with its label. */
private val systemSpeechSpeeds = listOf(0.8f to "Slower", 1.0f to "Normal", 1.2f to "Faster")

@Composable
private fun ColumnScope.listeningSettingsVoiceMenu(
  voiceMenuExpanded: MutableState<Boolean>,
  voiceProvider: MutableState<String>,
  systemVoiceId: MutableState<String>,
  elevenLabsVoiceId: MutableState<String>,
  systemVoices: List<SpeechVoice>,
  useElevenLabsVoices: Boolean,
) {
  // This entry is shown only when system voices are the source, and it passes an empty id for the
  // system voice.
  if (!useElevenLabsVoices) {
      DropdownMenuItem(
        text = lambda49746916,
        onClick =
          remember(systemVoiceId) {
            {
              listeningSettingsLambda3(systemVoiceId, "")
              listeningSettingsLambda18(voiceMenuExpanded, false)
            }
          },
      )
  }
  // Each voice writes its id to the ElevenLabs field or the system field, depending on
  // useElevenLabsVoices. That flag is a remember key, so switching the source rebuilds the handler
  // instead of keeping the old branch.
  systemVoices.forEach { voice ->
      DropdownMenuItem(
        text = { Text(voice.label) },
        onClick =
          remember(useElevenLabsVoices, elevenLabsVoiceId, voice, systemVoiceId) {
            {
              if (useElevenLabsVoices) listeningSettingsLambda15(elevenLabsVoiceId, voice.id) else listeningSettingsLambda3(systemVoiceId, voice.id)
              listeningSettingsLambda18(voiceMenuExpanded, false)
            }
          },
      )
  }
  // This entry depends on the provider field rather than on useElevenLabsVoices. It passes an
  // empty id for the ElevenLabs voice.
  if (listeningSettingsLambda11(voiceProvider) == "elevenlabs") {
      DropdownMenuItem(
        text = lambda212710587,
        onClick =
          remember(elevenLabsVoiceId) {
            {
              listeningSettingsLambda15(elevenLabsVoiceId, "")
              listeningSettingsLambda18(voiceMenuExpanded, false)
            }
          },
      )
  }
}

@Composable
private fun FlowRowScope.listeningSettingsSpeedChips(selectedSpeed: MutableFloatState) {
  // A chip is selected only when the stored speed equals its value exactly. With 1.0f stored, only
  // Normal is marked; a value such as 0.9f marks no chip. The 48.dp minimum height keeps each chip
  // tall enough to tap.
  systemSpeechSpeeds.forEach { (speed, label) ->
      FilterChip(
        selected = listeningSettingsLambda5(selectedSpeed) == speed,
        onClick = remember(selectedSpeed, speed) { { listeningSettingsLambda6(selectedSpeed, speed)
        } },
        label = { Text(label) },
        modifier = Modifier.heightIn(min = 48.dp),
      )
  }
}

/**
 * Stops the current reading, or reads a sample with the current field values, so a different
 * provider or voice can be compared before saving.
 */
private fun listeningSettingsTestVoice(
  station: Station,
  speech: State<SpeechState>,
  systemVoiceId: MutableState<String>,
  selectedSpeed: MutableFloatState,
  voiceProvider: MutableState<String>,
  elevenLabsVoiceId: MutableState<String>,
) {
  // The arguments are the field values as currently set, in the order system voice id, speed,
  // provider and ElevenLabs voice id.
  if (listeningSettingsLambda0(speech).active != null) {
      station.stopPhonePlayback()
  } else {
      station.testVoice(
        listeningSettingsLambda2(systemVoiceId),
        listeningSettingsLambda5(selectedSpeed),
        listeningSettingsLambda11(voiceProvider),
        listeningSettingsLambda14(elevenLabsVoiceId),
      )
  }
}

@Composable
private fun RowScope.listeningSettingsTestLabel(isSpeaking: State<SpeechState>) {
  // This uses the same active check as listeningSettingsTestVoice, so the label always names the
  // action a click will take.
  Text(if (listeningSettingsLambda0(isSpeaking).active != null) "Stop reading" else "Test voice")
}

@Composable
private fun listeningSettingsKeyLabel(hasSavedKey: Boolean) {
  // With a key already saved, the field is labelled as an optional replacement.
  Text(
    if (hasSavedKey) "Replace speech service key (optional)" else "Speech service key"
  )
}

@Composable
private fun listeningSettingsKeyHint(voiceProvider: MutableState<String>) {
  // Only the exact provider string "elevenlabs" selects the ElevenLabs hint; any other value gets
  // the general one.
  Text(if (listeningSettingsLambda11(voiceProvider) == "elevenlabs") {
    "Save your ElevenLabs key here before testing. It is used only for ElevenLabs speech."
  } else {
    "Save before testing a new key. This also updates the same provider’s key in Answers."
  })
}

@Composable
private fun RowScope.listeningSettingsSaveLabel(state: Screen) {
  // The label follows listeningSetupSaving on the shared Screen state.
  Text(if (state.listeningSetupSaving) "Saving listening settings…" else
    "Save listening settings"
  )
}

@Composable
private fun FlowRowScope.listeningSettingsButtons(
  context: Context,
  useElevenLabsVoices: Boolean,
  status: MutableState<String>,
) {
  // The sound settings button is shown for either voice source. Every button passes its intent and
  // status to listeningSettingsOpenSettings.
  TextButton(
    onClick =
      remember(context) {
        { listeningSettingsOpenSettings(context, status, Intent("android.settings.SOUND_SETTINGS")) }
      },
  ) { lambda1241605671() }
  // System text-to-speech settings only matter when ElevenLabs is not the voice source.
  if (!useElevenLabsVoices) {
      TextButton(
        onClick =
          remember(context) {
            {
              listeningSettingsOpenSettings(
                context,
                status,
                Intent("com.android.settings.TTS_SETTINGS"),
              )
            }
          },
      ) { lambda72782814() }
      // This button sends the intent to install text-to-speech voice data.
      TextButton(
        onClick =
          remember(context) {
            {
              listeningSettingsOpenSettings(
                context,
                status,
                Intent("android.speech.tts.engine.INSTALL_TTS_DATA"),
              )
            }
          },
      ) { lambda1520686009() }
  }
}
