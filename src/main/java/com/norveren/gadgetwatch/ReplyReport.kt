/*
 * Builds a plain-text report about an agent reply and wraps it in a mailto link to the report
 * address. The text function gathers the reason label, an optional note, the app version, the
 * source, the time, and the clipped question and answer. mailto encodes that text and the subject
 * into the link.
 */
package com.norveren.gadgetwatch

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import java.time.Instant

object ReplyReport {
    const val EMAIL = "reports@mail.example"
    /**
     * clip keeps limit minus 12 characters, plus a 12-character marker, so clipped text is exactly
     * the limit long.
     */
    const val QUESTION_LIMIT = 600
    const val ANSWER_LIMIT = 3000
    const val NOTE_LIMIT = 500

    /** The reply being reported, with its question and origin. */
    data class Subject(
        val question: String,
        val answer: String,
        val source: String,
        val answeredAt: Long,
    )

    /** The fixed vocabulary of report reasons: key to label. */
    val reasons: List<Pair<String, String>> = listOf(
        "offensive" to "Offensive or hateful",
        "sexual" to "Sexual content",
        "dangerous" to "Dangerous or harmful",
        "false" to "False or misleading",
        "other" to "Something else",
    )

    /**
     * An unknown key falls back to itself as its label.
     */
    fun reasonLabel(reason: String): String =
        reasons.firstOrNull { it.first == reason }?.second ?: reason

    // Shortens long text, marking the cut.
    internal fun clip(text: String, limit: Int): String =
        if (text.length <= limit) text else text.take(limit - 12) + "\n[shortened]"

    fun subjectLine(reason: String): String = "Agent Command reply report: ${reasonLabel(reason)}"

    /**
     * A blank note is dropped by listOfNotNull, and a longer note is cut to 500 characters without
     * a marker. A 700-character question keeps 588 characters plus the marker.
     */
    fun text(subject: Subject, reason: String, note: String, version: String = "0.12.2"): String = listOfNotNull(
        "Reason: ${reasonLabel(reason)}",
        note.trim().take(NOTE_LIMIT).ifEmpty { null }?.let { "Note: $it" },
        "App: android $version",
        "Answer source: ${subject.source.take(120)}",
        "Answered: ${Instant.ofEpochMilli(subject.answeredAt)}",
        "",
        "Question:",
        clip(subject.question, QUESTION_LIMIT).ifBlank { "(none)" },
        "",
        "Reported reply:",
        clip(subject.answer, ANSWER_LIMIT),
    ).joinToString("\n")

    // URLEncoder form-encodes, so a space comes back "+", which mail clients show literally.
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Both parts are encoded, so newlines and ampersands in the body can't break the query.
     */
    fun mailto(reason: String, body: String): String =
        "mailto:$EMAIL?subject=${encode(subjectLine(reason))}&body=${encode(body)}"
}

/*
 * Shows the dialog for reporting a reply, plus the notice that stands in for a reply once it is
 * hidden. The dialog has two stages, switched by whether `composed` is empty. The form stage
 * collects a reason and optional details. On send, it builds the report through ReplyReport and
 * passes the mailto URL to the `LocalReportEmail` handler. The result stage then says whether an
 * email app took the report and offers to copy the text. All form and stage state uses
 * rememberSaveable, so it survives configuration changes.
 */
/** Receives the mailto: URL. Returns false when no app can take it. */
val LocalReportEmail = staticCompositionLocalOf<(Context, String) -> Boolean> {
  { context, url ->
    try {
      // ACTION_SENDTO with a mailto URI resolves only to apps that handle that scheme, and
      // startActivity throws ActivityNotFoundException when there is none.
      context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
      true
    } catch (e: ActivityNotFoundException) {
      // Returning false instead of letting the exception escape lets the dialog switch to its
      // copy-it-yourself wording.
      false
    } catch (e: SecurityException) {
      false
    }
  }
}

/**
 * Has no state of its own: the caller decides when the reply is hidden, and `onShow` is its only
 * way to reveal it again.
 */
@Composable
fun ReportedReplyNotice(onShow: () -> Unit) {
  Surface(
    color = MaterialTheme.colorScheme.surfaceVariant,
    shape = MaterialTheme.shapes.medium,
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 16.dp, end = 8.dp),
    ) {
      // The weight of 1f gives the message whatever width the button leaves, so long text wraps
      // instead of squeezing the button.
      Text(
        "You reported this reply. It is hidden on this phone.",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
          .weight(1f)
          .padding(vertical = 12.dp),
      )
      // The 48dp minimum height keeps the touch target at least that tall, the same as every
      // button in this file.
      TextButton(onShow, modifier = Modifier.heightIn(min = 48.dp)) {
        Text("Show it")
      }
    }
  }
}

/**
 * `onReported` gets the chosen reason id as soon as Send is pressed, whether or not an email app
 * opened. `onClose` serves both Cancel and dismissal in either stage.
 */
@Composable
fun ReplyReportDialog(subject: ReplyReport.Subject, onReported: (String) -> Unit, onClose: () -> Unit) {
  val context = LocalContext.current
  val emailReply = LocalReportEmail.current
  // An empty string means no reason is chosen yet, and the Send button stays disabled until one
  // is.
  var reason by rememberSaveable { mutableStateOf("") }
  var details by rememberSaveable { mutableStateOf("") }
  /** The report text once it has been sent; empty while the form is shown. */
  var composed by rememberSaveable { mutableStateOf("") }
  /** Whether an email app took the report. Without one, the person gets the text to send themselves. */
  var handedOff by rememberSaveable { mutableStateOf(true) }
  // Set only by the copy button, and true only when copying threw nothing.
  var copied by rememberSaveable { mutableStateOf(false) }

  if (composed.isEmpty()) {
    // In the Send handler, `handedOff` is set before `composed`, so the result stage already has
    // the right outcome when it first draws.
    AlertDialog(
      onDismissRequest = onClose,
      title = {
        Text("Report this reply", modifier = Modifier.semantics { heading() })
      },
      text = {
        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
          Text(
            "Say what is wrong with it. After you send the report, the reply is hidden on this phone.",
          )
          Text("Reason", style = MaterialTheme.typography.titleSmall)
          Column(Modifier.selectableGroup()) {
            // Each entry is an id and label pair: the id is what gets stored and sent, and the
            // label is only displayed.
            for ((id, label) in ReplyReport.reasons) {
              val selected = reason == id
              Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                  .fillMaxWidth()
                  .heightIn(min = 48.dp)
                  .selectable(selected = selected, onClick = { reason = id }, role = Role.RadioButton),
              ) {
                // onClick is null so that the selectable row handles the tap, giving one touch
                // target and one accessibility node per option.
                RadioButton(selected = selected, onClick = null)
                Text(label)
              }
            }
          }
          // NOTE_LIMIT caps the details: pasting 600 characters keeps only the first 500.
          OutlinedTextField(
            value = details,
            onValueChange = { details = it.take(ReplyReport.NOTE_LIMIT) },
            label = { Text("Details (optional)") },
            maxLines = 4,
            modifier = Modifier.fillMaxWidth(),
          )
          Text(
            "Sending opens your email app with a report addressed to reports@mail.example. It contains this reply and the question before it. Nothing is sent until you send that email.",
            style = MaterialTheme.typography.bodySmall,
          )
        }
      },
      confirmButton = {
        TextButton(
          onClick = {
            val text = ReplyReport.text(subject, reason, details)
            handedOff = emailReply(context, ReplyReport.mailto(reason, text))
            composed = text
            onReported(reason)
          },
          enabled = reason.isNotEmpty(),
          modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("Send report") }
      },
      dismissButton = {
        TextButton(onClose, modifier = Modifier.heightIn(min = 48.dp)) {
          Text("Cancel")
        }
      },
    )
  } else {
    // This stage shows only once `composed` is non-empty, that is, after Send has run.
    AlertDialog(
      onDismissRequest = onClose,
      title = {
        Text(
          if (handedOff) "Finish in your email app" else "No email app found",
        )
      },
      text = {
        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
          // The polite live region makes screen readers announce this outcome when the dialog
          // switches stages.
          Text(
            if (handedOff) {
              "The report is ready as an email to reports@mail.example. Send it from your email app. The reply is now hidden on this phone."
            } else {
              "This phone has no email app to open. Copy the report and send it to reports@mail.example yourself. The reply is now hidden on this phone."
            },
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
          )
          // A true result from the handler only means an activity was started, so the fallback
          // hint still appears in that case.
          if (handedOff) {
            Text(
              "If no email app opened, copy the report and send it to that address yourself.",
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
      },
      confirmButton = {
        TextButton(onClose, modifier = Modifier.heightIn(min = 48.dp)) {
          Text("Close")
        }
      },
      dismissButton = {
        TextButton(
          onClick = {
            copied = runCatching {
              // runCatching turns any exception, including a missing clipboard service, into
              // copied staying false. The clip puts a To line before the report, so the address
              // goes along with the copied text.
              context.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(
                  ClipData.newPlainText("Reply report", "To: reports@mail.example\n\n$composed"),
                )
            }.isSuccess
          },
          modifier = Modifier.heightIn(min = 48.dp),
        ) {
          // The label changes to confirm the copy, but it is never reset, so it stays "Copied"
          // after a later copy.
          Text(if (copied) "Copied" else "Copy report")
        }
      },
    )
  }
}
