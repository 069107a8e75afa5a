/*
 * Draws the body of a turn's summary card: the question, a short preview that depends on the
 * turn's status, and a caption with the provider and model.
 */
package com.norveren.gadgetwatch

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ReplyContent(turn: Turn) {
    Column(Modifier.padding(16.dp)) {
        Text(turn.question, maxLines = 3, style = MaterialTheme.typography.titleMedium)
        // The branches are checked in order, so a non-blank reported field hides the answer even
        // when the turn is ready; otherwise a ready turn shows at most 160 characters.
        val preview = when {
            turn.reported.isNotBlank() -> "Reported reply, hidden on this phone."
            turn.state == "ready" -> turn.answer.take(160)
            else -> if (turn.error.isBlank()) "Waiting…" else turn.error
        }
        Text(preview, maxLines = 3)
        // Falls back to the raw provider string when the catalog has no entry for it.
        val providerName = ProviderCatalog.find(turn.provider)?.label ?: turn.provider
        Text(
            providerName + " · " + turn.model,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
