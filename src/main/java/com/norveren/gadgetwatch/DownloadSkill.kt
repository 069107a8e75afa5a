package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream

internal suspend fun AgentController.downloadSkill(client: HttpClient, urlText: String): List<SkillBundle> {
    val request = HttpRequestBuilder().apply { url(urlText); method = HttpMethod.Get }
    // The block form streams the body, so the loop below stops reading at the cap.
    val body = HttpStatement(request, client).execute { response ->
        // Only exactly 200 is accepted. Any other status fails, including other success codes.
        if (response.status.value != HttpStatusCode.OK.value) throw ProviderFailure("Skill download failed. Use its final HTTPS file URL.")
        val channel = response.bodyAsChannel()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // Reads until end of body, aborting as soon as the total would pass 5 MiB.
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            // A negative count means the body has ended.
            if (read < 0) break
            // Checked before writing, so the buffer never passes 5 MiB. A body of exactly 5 MiB is
            // accepted.
            if (output.size() + read > SkillImports.MAX_BYTES) { channel.cancel(); throw ProviderFailure("Skill download exceeds 5 MiB.") }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    return previewSkill(body, urlText)
}
