/*
 * Shows, for one on-phone answer source, whether it can answer now, any transfer progress and the
 * last error, with buttons to download, import or remove a model. Status and buttons come from
 * LocalModels' ready and panel flows, and the buttons start its downloads, imports and removals.
 * The selected provider is passed to LocalModels whenever it changes, so readiness is checked
 * again.
 */
package com.norveren.localmodels

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.mlkit.genai.common.FeatureStatus

/** Shown in Settings › Answers instead of the model and key fields for an on-phone source. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LocalModelPanel(provider: String) {
    // get returns one shared instance for the application context, so every panel sees the same
    // flows.
    val models = LocalModels.get(LocalContext.current)
    val ready by models.ready.collectAsState()
    val state by models.panel.collectAsState()
    // A cancelled picker returns a null uri, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(models::importModel) }
    LaunchedEffect(provider) { models.select(provider) }
    // Buttons are disabled while any transfer shows progress, so two copies never write the model
    // at once.
    val busy = state.progress != null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Ready is checked first; for local-gemma that is not ready the Gemma line shows, so the
        // Nano lines apply only to other providers, and an unready Nano whose status is neither
        // downloadable nor downloading reads as not supported.
        Text(
            when {
                provider in ready -> "Ready on this phone."
                provider == "local-gemma" -> "No model file yet. Download Gemma or import a LiteRT model file."
                state.nano == FeatureStatus.DOWNLOADABLE -> "Gemini Nano can be downloaded to this phone."
                state.nano == FeatureStatus.DOWNLOADING -> "Android is downloading Gemini Nano."
                else -> "Gemini Nano is not supported on this phone."
            },
        )
        // A negative progress means the size is unknown, so the bar runs without a fraction.
        state.progress?.let { progress ->
            if (progress < 0f) LinearProgressIndicator() else LinearProgressIndicator(progress = { progress })
        }
        if (state.error.isNotEmpty()) Text(state.error, color = MaterialTheme.colorScheme.error)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (provider == "local-nano") {
                // Download appears only while Android reports the system model as downloadable.
                if (state.nano == FeatureStatus.DOWNLOADABLE) Button(onClick = { models.downloadNano() }, enabled = !busy) { Text("Download") }
            } else {
                Button(onClick = { models.downloadGemma() }, enabled = !busy) { Text("Download") }
                // Any file type may be picked.
                OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = !busy) { Text("Import model file") }
                // Remove appears only once a model file makes the source ready.
                if (provider in ready) TextButton(onClick = { models.remove() }, enabled = !busy) { Text("Remove") }
            }
        }
    }
}
