/*
 * Lets a LocalModels answer call, given a source and its messages, be invoked as a suspend
 * function.
 */
package com.norveren.gadgetwatch

import com.norveren.localmodels.LocalModels

internal class LocalAnswerRef(private val models: LocalModels) {
  public suspend operator fun invoke(source: String, messages: List<Pair<String, String>>): String =
      models.answer(source, messages)
}
