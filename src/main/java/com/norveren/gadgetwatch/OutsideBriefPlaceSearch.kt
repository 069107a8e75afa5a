/*
 * Runs one place search and writes its outcome into the shared dialog states, but only while the
 * caller's token still equals the generation counter. If generation changes after the search
 * starts, the results, error text and searching reset from this call are all dropped.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norveren.publicdata.SignalPlace
import java.util.concurrent.CancellationException

internal suspend fun outsideBriefPlaceSearch(
    search: suspend (String) -> List<SignalPlace>,
    token: Int,
    query: MutableState<String>,
    generation: MutableIntState,
    results: MutableState<List<SignalPlace>>,
    status: MutableState<String>,
    searching: MutableState<Boolean>,
) {
    try {
        val found = search(query.value)
        // Only the newest search may update the dialog state.
        if (token == generation.intValue) {
            results.value = found
            status.value =
                if (found.isEmpty()) {
                    "No places found. Try city and country."
                } else {
                    "Choose a place."
                }
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so that it propagates through the coroutine and is not reported
        // as an unavailable search.
        throw failure
    } catch (_: Exception) {
        if (token == generation.intValue) {
            status.value = "Place search unavailable. Try again."
        }
    } finally {
        // The flag is cleared only for the current token. For example, if token 3 finishes while
        // generation is 4, the newer search still shows as running.
        if (token == generation.intValue) {
            searching.value = false
        }
    }
}
