/*
 * Suspending load and save of a single Saved value; load's result is nullable, so callers must
 * handle null.
 */
package com.norveren.gadgetwatch

interface SavedStore {
    suspend fun load(): Saved?
    suspend fun save(saved: Saved)
}
