/*
 * Fetches a skill file over HTTP into memory, capped at 5 MiB, and returns the bundles the
 * controller's preview step builds from those bytes and the URL.
 */
package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope

internal class DownloadSkillAction(
    private val client: HttpClient,
    private val fileUrl: String,
    private val controller: AgentController,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<SkillBundle> {
        val output = ByteArrayOutputStream()
        val builder = HttpRequestBuilder()
        builder.url(fileUrl)
        builder.method = HttpMethod.Get
        // The block form streams the body, so the loop below stops reading at the cap.
        HttpStatement(builder, client).execute { response ->
            // Only an exact 200 passes; any other status, including other 2xx codes, raises a failure.
            if (response.status.value != 200) throw ProviderFailure("Skill download failed. Use its final HTTPS file URL.")
            val channel = response.bodyAsChannel()
            val buffer = ByteArray(8192)
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                // A negative count means the channel is closed and the body is complete.
                if (read < 0) break
                // The check runs before writing, so a body of exactly 5,242,880 bytes is accepted and
                // one byte more is refused.
                if (output.size() + read > SkillImports.MAX_BYTES) {
                    channel.cancel()
                    throw ProviderFailure("Skill download exceeds 5 MiB.")
                }
                output.write(buffer, 0, read)
            }
        }
        return controller.previewSkill(output.toByteArray(), fileUrl)
    }
}
