/*
 * Times an agent call, excluding tool-approval waits. guard spends the budget in a monitor
 * coroutine that skips time while awaitApproval's flag is set; approval is allowed once per call
 * until nextCall.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AgentToolBudget internal constructor(private val activeMillis: Long = 90_000) {
    private var approvalUsed = false
    @Volatile private var waiting = false
    suspend fun <T> awaitApproval(block: suspend () -> T): T {
        // Rejects overlapping waits as well as a second one.
        check(!waiting && !approvalUsed) { "Approval wait is already used for this call." }
        approvalUsed = true
        waiting = true
        try {
            // Approval has its own 300-second limit; timeout yields null, reported as failure.
            return withTimeoutOrNull(300_000) { block() }
                ?: throw ProviderFailure("Tool approval expired. No automatic retry was made.")
        } finally { waiting = false }
    }

    internal fun nextCall() { approvalUsed = false }

    internal suspend fun <T> guard(block: suspend () -> T): T = coroutineScope {
        // Counts down only while not waiting for approval, so approval time is not charged to the call.
        val monitor = launch {
            var remaining = activeMillis * 1_000_000L
            var previous = System.nanoTime()
            while (isActive) {
                delay(25)
                val now = System.nanoTime()
                // previous still advances during a wait, so that time is never charged later.
                if (!waiting) remaining -= now - previous
                previous = now
                if (remaining <= 0) throw ProviderFailure("Answer request timed out. No automatic retry was made.")
            }
        }
        // Stops the monitor however block ends.
        try { block() } finally { monitor.cancel() }
    }
}
