/*
 * Stands in for the model file host (Hugging Face "resolve" downloads). A request for a .litertlm
 * or .task file gets a file whose bytes are computed from its path; any other path gets not found.
 */
package standin

import java.util.Random

internal fun StandIn.modelFileRoutes() {
    StandIn.route("huggingface.co", "/") { call ->
        if (!call.path.contains("/resolve/") || !(call.path.endsWith(".litertlm") || call.path.endsWith(".task"))) {
            Answer.text(404, "Entry not found")
        } else {
            val noise = ByteArray(256 * 1024).also { Random(call.path.hashCode().toLong()).nextBytes(it) }
            Answer(200, "LITERTLM".encodeToByteArray() + call.path.encodeToByteArray() + noise, "application/octet-stream")
        }
    }
}
