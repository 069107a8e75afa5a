/*
 * Reads a picked skill file off the main thread, rejects it above 5 MiB, and asks station.agents
 * for a preview named by the URI's last path segment.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedSkill(station: Station, uri: Uri, loading: MutableState<Boolean>, error: MutableState<String>, context: Context, preview: MutableState<List<SkillBundle>>) {
    loading.value = true
    error.value = ""
    try {
        val bytes = withContext(Dispatchers.IO) { readPickedBytes(context, uri) }
        // readPickedBytes stops soon after passing 5 MiB (5,242,880 bytes), so an oversized file
        // fails here and the require message becomes the error text.
        require(bytes.size <= 5 * 1024 * 1024) { "File exceeds 5 MiB." }
        preview.value = station.agents.previewSkill(bytes, uri.lastPathSegment.orEmpty())
    } catch (failure: Exception) {
        error.value = failure.message ?: "Skill could not be imported."
    } finally {
        loading.value = false
    }
}
