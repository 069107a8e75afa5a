/*
 * Keeps OAuth state and pending authorization entries as string values under per-connection keys
 * in one saved document, stored separately from the app's own data. Every read and write goes
 * through edit, which takes a mutex, loads the document, applies the change to a copy of its key
 * map and saves only when the map changed. Pending entries are stored as JSON, and consumePending
 * checks and removes one in a single locked step.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.content.ContextWrapper
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * McpOAuth's store, kept as keys ("oauth:<id>", "oauth-pending:<id>") of an encrypted Saved document
 * that ProtectedStore writes in its own no-backup folder, so the app's Saved never overwrites it.
 */
class ProtectedOAuthStore(context: Context, private val store: SavedStore = ProtectedStore(object : ContextWrapper(context) {
    /**
     * Points ProtectedStore at an "oauth" subfolder of the no-backup folder, created on each
     * lookup so the first save finds it.
     */
    override fun getNoBackupFilesDir() = File(context.noBackupFilesDir, "oauth").apply { mkdirs() }
})) : McpOAuthStore {
    // Serializes the load, change and save steps of concurrent calls so one write cannot overwrite
    // another.
    private val gate = Mutex()

    // A missing document counts as an empty Saved; reads also pass through here, so they wait for
    // pending writes and never save because the map stays equal.
    private suspend fun <T> edit(change: (MutableMap<String, String>) -> T): T = gate.withLock {
        val saved = store.load() ?: Saved(); val keys = saved.keys.toMutableMap()
        change(keys).also { if (keys != saved.keys) store.save(saved.copy(keys = keys)) }
    }
    // A null value deletes the key, so writing null clears the stored auth state or pending entry.
    private fun MutableMap<String, String>.set(key: String, value: String?) { if (value == null) remove(key) else put(key, value) }

    override suspend fun readAuthState(connectionId: String): String? = edit { it["oauth:$connectionId"] }
    override suspend fun writeAuthState(connectionId: String, serialized: String?) = edit { it.set("oauth:$connectionId", serialized) }
    override suspend fun readPending(connectionId: String): PendingMcpOAuth? =
        edit { it["oauth-pending:$connectionId"] }?.let { Json.decodeFromString<PendingMcpOAuth>(it) }
    override suspend fun writePending(connectionId: String, pending: PendingMcpOAuth?) =
        edit { it.set("oauth-pending:$connectionId", pending?.let { value -> Json.encodeToString(value) }) }
    // Removes the pending entry only when its state equals expectedState; a missing entry or a
    // different state returns false and leaves the stored data as it was.
    override suspend fun consumePending(connectionId: String, expectedState: String): Boolean = edit { keys ->
        val pending = keys["oauth-pending:$connectionId"]?.let { Json.decodeFromString<PendingMcpOAuth>(it) }
        (pending?.state == expectedState).also { if (it) keys.remove("oauth-pending:$connectionId") }
    }
}
