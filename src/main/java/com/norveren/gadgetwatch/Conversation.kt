/*
 * Builds the message list sent to a model provider from saved turns, fits answers into a 900-byte
 * watch text cap, and marks unfinished turns as interrupted. messages selects recent matching
 * history, trims it to a byte budget, then places it between the system instructions and the new
 * question.
 */
package com.norveren.gadgetwatch

import kotlin.text.Charsets

object Conversation {
    const val INSTRUCTIONS =
        "You are Agent Command, a helpful assistant reached from a phone and a smartwatch. " +
            "Answer directly and accurately. Keep the useful answer first and concise enough " +
            "for a small watch. Prefer short paragraphs. Do not pretend to have sensors, " +
            "device controls, or access to the wearer's surroundings."

    fun messages(
        turns: List<Turn>,
        thread: String,
        config: Config,
        question: String
    ): List<Pair<String, String>> {
        // Walking newest-first means take(10) keeps the ten most recent ready turns of this thread
        // that used the same provider, model and endpoint.
        val ready = turns
            .asReversed()
            .filter {
                it.thread == thread &&
                    it.state == "ready" &&
                    it.provider == config.provider &&
                    it.model == config.model &&
                    it.endpoint == config.endpoint
            }
            .take(10)

        var budget = 48 * 1024
        val fitted = mutableListOf<Turn>()
        for (turn in ready) {
            // Newest turns are charged first against the 48 KiB UTF-8 budget; the first turn that
            // overdraws it ends the loop, so older turns are dropped even if a smaller one would
            // still fit.
            budget -= (turn.question + turn.answer).toByteArray(Charsets.UTF_8).size
            if (budget < 0) break
            fitted += turn
        }

        // Reversed back to oldest-first order; answers that carried outside readings get a dated
        // prefix.
        val history = fitted.asReversed().flatMap { turn ->
            listOf(
                "user" to turn.question,
                "assistant" to if (turn.outsideReadings.isEmpty()) turn.answer else {
                    "Historical answer from ${OutsideBrief.stamp(turn.created)}; " +
                        "its public readings may have expired.\n${turn.answer}"
                }
            )
        }
        return listOf("system" to INSTRUCTIONS) + history + ("user" to question)
    }

    fun watchText(text: String): String {
        if (text.toByteArray(Charsets.UTF_8).size <= 900) return text
        // 865 bytes leaves room for the 16-byte suffix within the 900-byte cap.
        return Providers.truncateUtf8(text, 865) + "\n\nMore on phone."
    }

    fun watchText(turn: Turn): String {
        val base = turn.summary.ifBlank { turn.answer }
        if (turn.sources.isEmpty() && turn.outsideReadings.isEmpty()) return watchText(base)
        val note = "\n\n" + if (turn.outsideReadings.isNotEmpty()) {
            OutsideBrief.watchNote(turn.outsideReadings, System.currentTimeMillis())
        } else {
            "${turn.sources.size} source${if (turn.sources.size == 1) "" else "s"} on phone."
        }
        // The body gets whatever the note leaves of 900 bytes; for example "\n\n3 sources on
        // phone." is 21 bytes, leaving 879.
        val bodyBudget = 900 - note.toByteArray(Charsets.UTF_8).size
        return Providers.truncateUtf8(base, bodyBudget) + note
    }

    /**
     * Every turn still in the working state becomes interrupted with a retry hint; all other turns
     * and the rest of Saved are kept as they are.
     */
    fun recover(saved: Saved): Saved = saved.copy(
        turns = saved.turns.map {
            if (it.state == "working") {
                it.copy(
                    state = "interrupted",
                    answer = "Interrupted when the app closed. Ask again to retry."
                )
            } else {
                it
            }
        }
    )
}
