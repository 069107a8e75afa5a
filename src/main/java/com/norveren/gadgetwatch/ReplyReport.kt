/*
 * Builds a plain-text report about an agent reply and wraps it in a mailto link to the report
 * address. The text function gathers the reason label, an optional note, the app version, the
 * source, the time, and the clipped question and answer. mailto encodes that text and the subject
 * into the link.
 */
package com.norveren.gadgetwatch

import java.net.URLEncoder
import java.time.Instant

object ReplyReport {
    const val EMAIL = "reports@gadgetwatch.example"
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
