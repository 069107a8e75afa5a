/*
 * Suspending key store keyed by provider string; get's result is nullable, so callers must handle
 * null.
 */
package com.norveren.gadgetwatch

interface Secrets {
    suspend fun get(provider: String): String?
    suspend fun put(provider: String, key: String)
}
