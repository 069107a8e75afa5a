package com.norveren.gadgetwatch

import kotlinx.serialization.json.Json

/**
 * Upper bound, in bytes, for the serialized snapshot before encryption.
 * Protected save must fail closed before encryption.
 */
object SavedSizeLimit {
    const val MAX_PLAINTEXT_BYTES = 7_340_032
    private val json = Json { encodeDefaults = true }

    /**
     * Drops the first turn that is not still working until the serialized snapshot fits.
     * Fails when only working turns remain and the snapshot is still too large; turns
     * that are still working are never removed.
     */
    fun fit(saved: Saved): Saved {
        var candidate = saved
        while (json.encodeToString(Saved.serializer(), candidate).encodeToByteArray().size > MAX_PLAINTEXT_BYTES) {
            val removable = candidate.turns.indexOfFirst { it.state != "working" }
            require(removable >= 0) { "Protected settings exceed the storage limit." }
            candidate = candidate.copy(turns = candidate.turns.filterIndexed { i, _ -> i != removable })
        }
        return candidate
    }
}
