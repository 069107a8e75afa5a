/*
 * Stands in for the model file host (Hugging Face "resolve" downloads). A request for a .litertlm
 * or .task file gets a file whose bytes are computed from its path; any other path gets not found.
 */
package standin

import kotlin.random.Random

internal fun StandIn.modelFileRoutes() {
    StandIn.route("huggingface.co", "/") { call ->
        if (!call.path.contains("/resolve/") || !(call.path.endsWith(".litertlm") || call.path.endsWith(".task"))) {
            Answer.text(404, "Entry not found")
        } else {
            val random = Random(call.path.hashCode())
            Answer(200, "LITERTLM".encodeToByteArray() + call.path.encodeToByteArray() + ByteArray(256 * 1024) { random.nextInt().toByte() }, "application/octet-stream")
        }
    }
}
