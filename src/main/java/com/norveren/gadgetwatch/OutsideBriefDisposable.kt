/*
 * Removes the lifecycle observer and then passes the generation counter and the request, searching
 * and results states to cancelSearch when the effect is disposed. The states are star-projected,
 * so this class never reads or writes their values itself.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class OutsideBriefDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val generation: MutableIntState,
    private val request: MutableState<*>,
    private val searching: MutableState<*>,
    private val results: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        cancelSearch(generation, request, searching, results)
    }
}
