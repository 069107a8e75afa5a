/*
 * Sends a test answer request to the configured provider with the given key and records in the
 * provider-check state whether it responded or failed. Every state write is guarded by
 * providerCheckGeneration, so a check that a newer one has replaced leaves no trace.
 */
package com.norveren.gadgetwatch

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal class ProviderCheckAction(
  private val station: Station,
  private val config: Config,
  private val token: Long,
  private val key: String,
  private val label: String,
) {
  public suspend operator fun invoke() {
    var providers: Providers? = null
    try {
      providers = Providers(station.http, SavedSecrets(config,
          key), localAnswer = station.localAnswer)
      providers.answer(config, ProviderCheck.messages)
      currentCoroutineContext().ensureActive()
      if (token == station.providerCheckGeneration) {
        station.mutable.update { it.copy(providerCheck = ProviderCheckState(ProviderCheckPhase.RESPONDED,
            "$label responded. Access can change with quota or account settings.")) }
      }
    }
    catch (error: CancellationException) {
      // Rethrown so that a cancellation is not reported as a failed check.
      throw error
    }
    catch (error: Exception) {
      if (token == station.providerCheckGeneration) {
        // A ProviderFailure's message is shown as it stands; any other error gets a generic hint.
        val message: String = (error as? ProviderFailure)?.message?:"Check failed. Check your connection and saved provider settings."
        station.mutable.update { it.copy(providerCheck = ProviderCheckState(ProviderCheckPhase.FAILED,
            message)) }
      }
    }
    finally {
      providers?.close()
      if (token == station.providerCheckGeneration) {
        // Cleared only by the current check, so the job reference of a newer check stays in place.
        station.providerCheckJob = null
      }
    }
  }
}
