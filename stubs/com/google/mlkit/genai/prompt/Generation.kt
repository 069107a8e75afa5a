/*
 * Stands in for the ML Kit GenAI Prompt API (com.google.mlkit.genai.prompt) and the device's system
 * model behind it (Android AICore, Gemini Nano), which can't be had here: only the members
 * com.norveren.localmodels uses. The device starts with a downloadable model unless the system
 * property standin.aicore says "available" or "unavailable"; its reply is computed from the prompt.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class Candidate(val text: String)

class GenerateContentResponse(val candidates: List<Candidate>)

interface GenerativeModel {
    suspend fun checkStatus(): Int
    fun download(): Flow<DownloadStatus>
    suspend fun generateContent(prompt: String): GenerateContentResponse
}

object Generation {
    @Volatile
    private var downloaded = false

    private fun status(): Int = when {
        System.getProperty("standin.aicore") == "unavailable" -> FeatureStatus.UNAVAILABLE
        downloaded || System.getProperty("standin.aicore") == "available" -> FeatureStatus.AVAILABLE
        else -> FeatureStatus.DOWNLOADABLE
    }

    fun getClient(): GenerativeModel = object : GenerativeModel {
        override suspend fun checkStatus(): Int = status()

        override fun download(): Flow<DownloadStatus> = flow {
            if (status() == FeatureStatus.UNAVAILABLE) {
                emit(DownloadStatus.DownloadFailed(GenAiException("This device does not support the system model.")))
                return@flow
            }
            val total = 4L * 1024 * 1024
            emit(DownloadStatus.DownloadStarted(total))
            for (part in 1..4) {
                delay(100)
                emit(DownloadStatus.DownloadProgress(total * part / 4))
            }
            downloaded = true
            emit(DownloadStatus.DownloadCompleted)
        }

        override suspend fun generateContent(prompt: String): GenerateContentResponse {
            if (status() != FeatureStatus.AVAILABLE) throw GenAiException("The system model is not available.")
            val question = prompt.lines().lastOrNull { it.startsWith("user: ") }?.removePrefix("user: ") ?: prompt.lines().last { it.isNotBlank() }
            val words = prompt.split(Regex("\\s+")).count { it.isNotEmpty() }
            return GenerateContentResponse(listOf(Candidate("On-phone answer to \"${question.take(200)}\" (read $words words of context).")))
        }
    }
}
