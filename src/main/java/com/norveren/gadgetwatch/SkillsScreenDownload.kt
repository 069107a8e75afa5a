/*
 * Fetches skill bundles from the trimmed source URL into preview, with loading set true for the
 * duration of the call.
 */
package com.norveren.gadgetwatch

import androidx.compose.runtime.MutableState

internal suspend fun downloadSkillPreview(station: Station, loading: MutableState<Boolean>, error: MutableState<String>, source: MutableState<String>, preview: MutableState<List<SkillBundle>>) {
    loading.value = true
    error.value = ""
    // Only ProviderFailure messages are shown; any other exception gets the generic text, and
    // preview keeps its old value.
    try { preview.value = station.agents.downloadSkill(source.value.trim()) }
    catch (failure: Exception) { error.value = (failure as? ProviderFailure)?.message ?: "Download failed. Check the file URL." }
    finally { loading.value = false }
}
