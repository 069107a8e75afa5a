/*
 * Returns the key only for the configured provider and null for any other provider; put stores
 * nothing.
 */
package com.norveren.gadgetwatch

public class SavedSecrets(
  private val config: Config,
  private val key: String,
) : Secrets {
  override suspend fun get(provider: String): String? = if (provider == config.provider) key else null

  override suspend fun put(provider: String, key: String) {
  }
}
