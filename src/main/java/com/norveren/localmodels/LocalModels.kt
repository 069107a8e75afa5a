/*
 * Manages the on-phone answer sources: Android's system model and a Gemma model file kept in
 * no-backup storage. refresh checks both and publishes the ready set and the panel's status;
 * downloads, imports and removals update progress and errors in the panel and then call refresh.
 * answer validates the conversation, builds one prompt and runs it on the chosen source, turning
 * other failures into LocalModelFailure. One instance is kept per application context.
 */
package com.norveren.localmodels

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Process
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.prompt.Generation
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The on-phone answer sources: Gemini Nano through Android's system model (local-nano) and a
 * Gemma LiteRT model file kept in the app's no-backup storage (local-gemma). ready holds the
 * sources that can answer now.
 */
class LocalModels private constructor(private val context: Context) {
    /** What LocalModelPanel shows: the system model's FeatureStatus, transfer progress (null when idle, below 0 when the size is unknown) and the last error. */
    internal data class PanelState(val nano: Int = FeatureStatus.UNAVAILABLE, val progress: Float? = null, val error: String = "")

    /**
     * Work runs on IO threads, and the SupervisorJob keeps one failed job from cancelling later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val readySources = MutableStateFlow(emptySet<String>())
    val ready: StateFlow<Set<String>> = readySources.asStateFlow()
    internal val panel = MutableStateFlow(PanelState())
    internal val modelFile get() = File(context.noBackupFilesDir, "local-gemma.litertlm")

    init {
        refresh()
    }

    /** Called with the saved provider after load and after each save; a local source gets its readiness checked again. */
    fun select(source: String) {
        if (source in LocalModelPolicy.providers) refresh()
    }

    /**
     * A failing status check counts as unavailable; cancellation is rethrown so the job still
     * stops.
     */
    internal fun refresh() = scope.launch {
        val nano = try {
            Generation.getClient().checkStatus()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            FeatureStatus.UNAVAILABLE
        }
        panel.update { it.copy(nano = nano) }
        readySources.value = buildSet {
            if (nano == FeatureStatus.AVAILABLE) add("local-nano")
            // A missing file also has length 0, so only a non-empty file makes Gemma ready.
            if (modelFile.length() > 0) add("local-gemma")
        }
    }

    /** Answers with the source named by its provider id or its model value. */
    suspend fun answer(source: String, messages: List<Pair<String, String>>): String {
        // Throws before any model work for a conversation with no user message or a prompt over
        // 6,000 UTF-8 bytes.
        LocalModelPolicy.validate(messages)
        val prompt = LocalModelPolicy.prompt(messages)
        return withContext(Dispatchers.IO) {
            try {
                when (source) {
                    "local-nano", "android-system" -> {
                        val model = Generation.getClient()
                        if (model.checkStatus() != FeatureStatus.AVAILABLE) throw LocalModelFailure("Gemini Nano is not ready on this phone. Check Settings › Answers.")
                        // A reply without candidates becomes an empty answer.
                        model.generateContent(prompt).candidates.firstOrNull()?.text.orEmpty()
                    }
                    "local-gemma", "local-file" -> {
                        if (modelFile.length() <= 0) throw LocalModelFailure("Download or import a Gemma model in Settings › Answers.")
                        // An engine is created, initialized and closed for each answer.
                        Engine(EngineConfig(modelPath = modelFile.path)).use { engine ->
                            engine.initialize()
                            engine.createConversation().use { it.sendMessage(prompt).toString() }
                        }
                    }
                    else -> throw LocalModelFailure("Choose an on-phone answer source in Settings › Answers.")
                }
            } catch (failure: LocalModelFailure) {
                // Its own failures and cancellation pass through unchanged; every other exception
                // is wrapped with its message.
                throw failure
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                throw LocalModelFailure("The on-phone model could not answer: ${failure.message}")
            }
        }
    }

    /** Asks Android to download its system model, reporting progress to the panel. */
    internal fun downloadNano() = scope.launch {
        var total = 0L
        Generation.getClient().download().collect { status ->
            when (status) {
                is DownloadStatus.DownloadStarted -> {
                    total = status.bytesToDownload
                    panel.update { it.copy(progress = 0f, error = "") }
                }
                is DownloadStatus.DownloadProgress -> panel.update { it.copy(progress = status.totalBytesDownloaded.toFloat() / total.coerceAtLeast(1)) }
                is DownloadStatus.DownloadFailed -> panel.update { it.copy(progress = null, error = "Gemini Nano download failed: ${status.e.message}") }
                DownloadStatus.DownloadCompleted -> panel.update { it.copy(progress = null) }
            }
        }
        // Runs once the download flow has finished.
        refresh()
    }

    internal fun downloadGemma() = store {
        val connection = URL(MODEL_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // Thrown inside store's try, so the HTTP code shows as the panel error.
        if (connection.responseCode != 200) throw IOException("Model download failed (HTTP ${connection.responseCode}).")
        // contentLengthLong is -1 when the server sends no length, so progress stays
        // indeterminate.
        connection.contentLengthLong to connection.inputStream
    }

    /** Copies a model file the user picked with the system file picker. */
    internal fun importModel(uri: Uri) = store {
        -1L to (context.contentResolver.openInputStream(uri) ?: throw IOException("The picked file could not be opened."))
    }

    internal fun remove() = scope.launch {
        modelFile.delete()
        panel.update { it.copy(error = "") }
        refresh()
    }

    /** Writes a model file through a temporary file, so a failed transfer leaves no partial model. */
    private fun store(open: () -> Pair<Long, InputStream>) = scope.launch {
        // Written next to the model file, so the rename moves it within the same folder.
        val part = File(modelFile.path + ".part")
        // Progress starts indeterminate and turns into a fraction only when the total is known.
        panel.update { it.copy(progress = -1f, error = "") }
        try {
            val (total, input) = open()
            input.use {
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        copied += count
                        // With a total of 1,000 bytes and 250 copied, progress shows 0.25.
                        if (total > 0) panel.update { it.copy(progress = copied.toFloat() / total) }
                    }
                }
            }
            if (part.length() == 0L) throw IOException("The model file is empty.")
            // On any failure the partial file is deleted, so a model that was already present
            // stays untouched.
            if (!part.renameTo(modelFile)) throw IOException("The model file could not be saved.")
            panel.update { it.copy(progress = null) }
        } catch (failure: Exception) {
            part.delete()
            panel.update { it.copy(progress = null, error = failure.message ?: "The model file could not be saved.") }
        }
        // Runs after success or failure, so readiness matches the file now on disk.
        refresh()
    }

    companion object {
        internal const val MODEL_URL = "https://huggingface.co/litert-community/Gemma3-1B-IT/resolve/main/gemma3-1b-it-int4.litertlm"
        @Volatile
        private var instance: LocalModels? = null

        /** The one instance of this process (of its application). */
        fun get(context: Context): LocalModels = synchronized(this) {
            // A cached instance is reused only when it belongs to the same application context;
            // otherwise a new one replaces it.
            instance?.takeIf { it.context === context.applicationContext }
                ?: LocalModels(context.applicationContext).also { instance = it }
        }

        /** True in the separate ":localmodels" process, where the app skips its main-process setup. */
        fun isModelProcess(context: Context): Boolean =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses.orEmpty()
                .any { it.pid == Process.myPid() && it.processName.endsWith(":localmodels") }
    }
}
