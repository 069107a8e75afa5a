/*
 * Starts browser OAuth sign-in for one connection by building an intent through station.agents and
 * handing it to the activity-result launcher.
 */
package com.norveren.gadgetwatch

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal suspend fun startOauthSignIn(station: Station, connection: McpConnection, oauthResult: ManagedActivityResultLauncher<Intent, ActivityResult>, oauthError: MutableState<String>, clientId: MutableState<String>, oauthId: MutableState<String>) {
    oauthError.value = ""
    try {
        val intent = station.agents.oauthIntent(connection.id, clientId.value)
        // oauthId is set only after the intent is built, so a failed build leaves it unchanged and
        // nothing is launched.
        oauthId.value = connection.id
        oauthResult.launch(intent)
    } catch (_: Exception) {
        oauthError.value = "Browser sign-in could not start. Check the server’s OAuth support and client registration."
    }
}
