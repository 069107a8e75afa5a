/*
 * Exposes LocalModels.select as a callable object that takes the source name.
 */
package com.norveren.gadgetwatch

import com.norveren.localmodels.LocalModels

internal class SelectSourceRef(private val models: LocalModels) {
  public operator fun invoke(source: String): Unit = models.select(source)
}
