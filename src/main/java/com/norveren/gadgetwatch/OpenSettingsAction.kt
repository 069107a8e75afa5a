/*
 * Click handler that switches the page state to the settings view.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.MutableState

internal class OpenSettingsAction(
    private val page: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        page.value = "settings"
    }
}
