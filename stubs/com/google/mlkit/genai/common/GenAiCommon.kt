/*
 * Stands in for ML Kit GenAI's common types (com.google.mlkit.genai.common), which no registry the
 * build reaches serves: only the members com.norveren.localmodels uses.
 */
package com.google.mlkit.genai.common

object FeatureStatus {
    const val UNAVAILABLE = 0
    const val DOWNLOADABLE = 1
    const val DOWNLOADING = 2
    const val AVAILABLE = 3
}

class GenAiException(message: String) : Exception(message)

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}
