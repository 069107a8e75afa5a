/*
 * Lists the hosted speech services, each with its model and known voices, plus an offline Android
 * entry. It answers three questions: which service has an id, whether a voice id is acceptable for
 * a service, and what label to show for the saved choice. description builds on find and
 * validVoice, so each case gives a different label: an unknown service, the offline service, a
 * listed voice, or an unlisted but valid voice.
 */
package com.norveren.gadgetwatch

object SpeechCatalog {
    // Voice ids whose label is the id with its first letter capitalized.
    private fun names(vararg ids: String) =
        ids.map { id -> SpeechVoice(id, id.replaceFirstChar { it.uppercase() }) }

    val all = listOf(
        SpeechService(
            "elevenlabs", "ElevenLabs", "eleven_flash_v2_5",
            listOf(
                SpeechVoice("gOupLcAkjEnguROwi4oS", "Darian"),
                SpeechVoice("OZ0L6eISlOejga3XjDFt", "Talia"),
                SpeechVoice("6WwXjDDEMyNmFG95zycZ", "Eldrin"),
                SpeechVoice("g7LVvkPWALzPxOQbF6OE", "Jade"),
            ),
        ),
        SpeechService(
            "openai", "OpenAI", "gpt-4o-mini-tts",
            names("cedar", "marin", "alloy", "ash", "ballad", "coral", "echo", "fable", "nova", "onyx", "sage", "shimmer", "verse"),
        ),
        SpeechService("runware", "Runware", "inworld:tts@1.5-mini", names("Dennis", "Claire", "Graham", "Priya", "Veronica", "Hamish")),
        SpeechService(
            "mistral", "Mistral", "voxtral-mini-tts-2603",
            listOf(SpeechVoice("gb_jane_neutral", "Jane Neutral")),
        ),
        SpeechService("android", "Android offline", "", emptyList()),
    )

    fun find(id: String) = all.firstOrNull { it.id == id }

    /**
     * ElevenLabs accepts any 20-character alphanumeric id, even an unlisted one. Android accepts
     * any voice. Other services accept only their listed ids, and an unknown provider gives false.
     */
    fun validVoice(provider: String, voice: String): Boolean = when (provider) {
        "elevenlabs" -> voice.matches(Regex("[A-Za-z0-9]{20}"))
        "android" -> true
        else -> find(provider)?.voices?.any { it.id == voice } == true
    }

    /**
     * The android service shows only its label because it keeps no hosted voice.
     */
    fun description(config: Config): String {
        val service = find(config.speechProvider) ?: return "Unknown speech service"
        if (service.id == "android") return service.label
        // For example, a 20-character ElevenLabs id not in the list gives "ElevenLabs · Custom
        // voice", and an empty OpenAI voice gives "OpenAI · Choose a voice".
        val voice = service.voices.firstOrNull { it.id == config.hostedVoice }?.label
            ?: if (validVoice(service.id, config.hostedVoice)) "Custom voice" else "Choose a voice"
        return "${service.label} · $voice"
    }
}
