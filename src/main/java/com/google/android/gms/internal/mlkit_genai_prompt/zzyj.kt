/*
 * Builds client telemetry events for a prompt session and sends each one through the zzavc
 * obtained for "genai-prompt". Each event embeds the same generation-mode message built once in
 * init. The event tag comes from zzm, which uses the processor type fixed at construction, the
 * kind of operation, and whether the request context's zzb() is non-null. The success paths for
 * inference and token counting fill in a zzars supplied by the caller. The error paths build a
 * fresh zzars from a status code and a mapped error code, and the create and close events carry
 * only the mode message.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerationConfig
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.TextPart
import java.time.Duration

class zzyj(
    options: GenerationConfig,
    processorType: zzaam
) : zzaty {
    /**
     * Built once in init and attached to every event, so all events report regenerative mode.
     */
    private val processorType: zzaam = processorType
    private val zzb: zzaro
    private val zzc: zzavc

    init {
        val builder = zzarm()
        builder.zza(zzarn.GENERATION_MODE_REGENERATIVE)
        zzb = builder.zzb()
        zzc = zzavk.zza("genai-prompt")
    }

    /**
     * Sums the length of the prompt prefix (0 when absent) and of every TextPart in all contents,
     * ignoring image parts. For example, prefix "Hi" plus parts "abc" and "de" gives 2+3+2 = 7.
     */
    private fun zzl(request: GenerateContentRequest): Int {
        var totalChars = request.promptPrefix?.textString?.length ?: 0
        for (content in request.contents) {
            for (part in content.parts) {
                if (part is TextPart) {
                    totalChars += part.textString.length
                }
            }
        }
        // Both processor types count the same characters.
        return totalChars
    }

    /**
     * Any processor other than INFERENCE_WITHOUT_CACHE takes the with-cache tags. COUNT_TOKENS
     * maps to the same tags in both branches, and hasStructured matters only for INFERENCE and
     * COUNT_TOKENS.
     */
    private fun zzm(processor: zzaam, type: zzyi, hasStructured: Boolean): zzanu {
        return when (processor) {
            zzaam.INFERENCE_WITHOUT_CACHE -> {
                when (type) {
                    zzyi.CREATE -> zzanu.SAPI_PROMPT_CREATE
                    zzyi.INFERENCE -> if (hasStructured) zzanu.SAPI_PROMPT_STRUCTURED_OUTPUT_INFERENCE else zzanu.SAPI_PROMPT_INFERENCE
                    zzyi.COUNT_TOKENS -> if (hasStructured) zzanu.SAPI_PROMPT_STRUCTURED_OUTPUT_COUNT_TOKENS else zzanu.SAPI_PROMPT_COUNT_TOKENS
                    zzyi.CLOSE -> zzanu.SAPI_PROMPT_CLOSE
                }
            }
            else -> {
                when (type) {
                    zzyi.CREATE -> zzanu.SAPI_PROMPT_INFERENCE_WITH_CACHE_CREATE
                    zzyi.INFERENCE -> if (hasStructured) zzanu.SAPI_PROMPT_STRUCTURED_OUTPUT_INFERENCE_WITH_CACHE_INFERENCE else zzanu.SAPI_PROMPT_INFERENCE_WITH_CACHE_INFERENCE
                    zzyi.COUNT_TOKENS -> if (hasStructured) zzanu.SAPI_PROMPT_STRUCTURED_OUTPUT_COUNT_TOKENS else zzanu.SAPI_PROMPT_COUNT_TOKENS
                    zzyi.CLOSE -> zzanu.SAPI_PROMPT_INFERENCE_WITH_CACHE_CLOSE
                }
            }
        }
    }

    override fun zza() {
        val clientEvent = zzanv()
        val builder = zzarg()
        builder.zza(zzb)
        clientEvent.zzd(builder.zzb())
        zzc.zza(zzavd.zze(clientEvent), zzm(processorType, zzyi.CREATE, false))
    }

    override fun zzc() {
        val clientEvent = zzanv()
        val builder = zzarc()
        builder.zza(zzb)
        clientEvent.zze(builder.zzb())
        zzc.zza(zzavd.zze(clientEvent), zzm(processorType, zzyi.CLOSE, false))
    }

    /**
     * requestHandle must be a zzaan and response a GenerateContentResponse, or the casts throw
     * before anything is logged.
     */
    override fun zzd(info: zzars, requestHandle: Any?, response: Any?) {
        val context = requestHandle as zzaan
        val resp = response as GenerateContentResponse
        val request = context.zza()

        val modalities = mutableListOf<zzarb>()
        for (content in request.contents) {
            for (part in content.parts) {
                if (part is ImagePart) {
                    // Records the image size as a pixel count, for example a 100x200 bitmap gives
                    // 20000.
                    val pixels = part.bitmap.height * part.bitmap.width
                    val modBuilder = zzaqz()
                    modBuilder.zza(zzara.MODALITY_TYPE_IMAGE)
                    modBuilder.zzb(pixels.toLong())
                    modalities.add(modBuilder.zzd())
                }
            }
        }

        // The text modality comes after all image entries, and its size is the zzl total, so it
        // includes the prompt prefix.
        val textModBuilder = zzaqz()
        textModBuilder.zza(zzara.MODALITY_TYPE_TEXT)
        textModBuilder.zzb(zzl(request).toLong())
        val promptPrefixLen = request.promptPrefix?.textString?.length ?: 0
        var textParts = 0
        for (content in request.contents) {
            for (part in content.parts) {
                if (part is TextPart) {
                    textParts += part.textString.length
                }
            }
        }
        // Gets the same total as zzl plus the prefix length on its own. For example, prefix 2 and
        // parts 5 give 7 and 2.
        val tcBuilder = zzasg()
        // Both processor types log the same inference event.
        tcBuilder.zza(textParts + promptPrefixLen)
        tcBuilder.zzb(promptPrefixLen)
        textModBuilder.zzc(tcBuilder.zzc())
        modalities.add(textModBuilder.zzd())
        val clientEvent = zzanv()
        val infBuilder = zzari()
        infBuilder.zza(zzb)
        val infConfig = zzark()
        infConfig.zza(request.temperature)
        infConfig.zzb(request.seed)
        infConfig.zzc(request.topK)
        infConfig.zzd(request.candidateCount)
        infConfig.zze(request.maxOutputTokens)
        infConfig.zzf(zzml.zzq(modalities))
        infBuilder.zzb(infConfig.zzg())
        // The caller's info receives the input character count here and the output length below
        // before it is built into the event.
        info.zzd(zzl(request))

        // Keeps the longest candidate text, treating null text as 0 and an empty candidate list as
        // 0. For example, lengths 3, 10 and 7 give 10.
        var maxLen = 0
        val candidates = resp.candidates
        if (candidates.isNotEmpty()) {
            maxLen = (candidates[0].text?.length ?: 0)
            for (i in 1 until candidates.size) {
                val len = (candidates[i].text?.length ?: 0)
                if (maxLen < len) {
                    maxLen = len
                }
            }
        }
        info.zze(maxLen)
        infBuilder.zzc(info.zzh())
        clientEvent.zzc(infBuilder.zzd())
        // The event is tagged as structured output only when the context's zzb() is non-null.
        zzc.zza(zzavd.zze(clientEvent), zzm(processorType, zzyi.INFERENCE, context.zzb() != null))
    }

    /**
     * There is no request context here, so the event is always tagged as not structured.
     */
    override fun zzb(code: Int, @GenAiException.ErrorCode errorCode: Int) {
        zze(null, code, errorCode)
    }

    /**
     * Unlike zzd, this ignores any caller metadata and logs only the status code and the error
     * code mapped by zzaty.zzk.
     */
    fun zze(context: zzaan?, code: Int, errorCode: Int) {
        val clientEvent = zzanv()
        val infBuilder = zzari()
        infBuilder.zza(zzb)
        val metaBuilder = zzars()
        metaBuilder.zza(code)
        metaBuilder.zzb(zzaty.zzk(errorCode))
        infBuilder.zzc(metaBuilder.zzh())
        clientEvent.zzc(infBuilder.zzd())
        zzc.zza(zzavd.zze(clientEvent),
            zzm(processorType, zzyi.INFERENCE, context?.zzb() != null))
    }

    /**
     * Counterpart of zze for token counting. A null context gives the non-structured tag.
     */
    fun zzf(context: zzaan?, code: Int, errorCode: Int) {
        val clientEvent = zzanv()
        val ctBuilder = zzare()
        ctBuilder.zza(zzb)
        val metaBuilder = zzars()
        metaBuilder.zza(code)
        metaBuilder.zzb(zzaty.zzk(errorCode))
        ctBuilder.zzb(metaBuilder.zzh())
        clientEvent.zzf(ctBuilder.zzd())
        zzc.zza(zzavd.zze(clientEvent),
            zzm(processorType, zzyi.COUNT_TOKENS, context?.zzb() != null))
    }

    override fun zzg(code: Int, @GenAiException.ErrorCode errorCode: Int) {
        zzf(null, code, errorCode)
    }

    /**
     * The nullable cast lets a null handle through, and it is then logged as not structured.
     */
    override fun zzh(requestHandle: Any?, code: Int, errorCode: Int) {
        zze(requestHandle as zzaan?, code, errorCode)
    }

    /**
     * The handle must be a zzaan. Latency is recorded only when supplied, while the token count
     * and the input character count are always set.
     */
    override fun zzi(info: zzars, requestHandle: Any?, tokenCount: Int, latency: Duration?) {
        val context = requestHandle as zzaan
        if (latency != null) {
            info.zzf(latency.toMillis())
        }
        val clientEvent = zzanv()
        val ctBuilder = zzare()
        ctBuilder.zza(zzb)
        ctBuilder.zzc(tokenCount)
        info.zzd(zzl(context.zza()))
        ctBuilder.zzb(info.zzh())
        clientEvent.zzf(ctBuilder.zzd())
        zzc.zza(zzavd.zze(clientEvent),
            zzm(processorType, zzyi.COUNT_TOKENS, context.zzb() != null))
    }

    override fun zzj(requestHandle: Any?, code: Int, errorCode: Int) {
        zzf(requestHandle as zzaan?, code, errorCode)
    }
}
