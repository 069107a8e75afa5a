package com.norveren.gadgetwatch

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class Station {
    private val deliveries = mutableMapOf<String, Job>()

    // Sends a turn to a watch up to three times while the watch stays connected, replacing any
    // earlier delivery for the same watch and id and tracking the job in the deliveries map.
    private fun deliver(watch: String, id: Int, turn: Turn) {
        val key = "$watch:$id"
        deliveries.remove(key)?.cancel()
        val job = outgoingJob { epoch ->
            try {
                repeat(3) {
                    if (!connected(watch, epoch)) return@outgoingJob
                    transmit(
                        watch,
                        packet(10001u to id, 10003u to Conversation.watchText(turn)),
                        epoch
                    )
                    delay(3_000)
                }
            } finally {
                // Remove the entry only if it still holds this job, so a replaced, cancelled
                // delivery can't drop its newer replacement.
                if (deliveries[key] === coroutineContext[Job]) deliveries.remove(key)
            }
        }
        // Stored before starting so the finally check can match this job.
        deliveries[key] = job
        job.start()
    }

}
