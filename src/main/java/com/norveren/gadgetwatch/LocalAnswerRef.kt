/*
 * Lets a LocalModels answer call, given text and a ledger of string pairs, be invoked as a suspend
 * function.
 */
package com.norveren.gadgetwatch

import com.norveren.localmodels.LocalModels

internal class LocalAnswerRef(private val `receiver`: LocalModels) {
  public suspend operator fun invoke(text: String, ledger: List<Pair<String, String>>): String =
      receiver.answer(text, ledger)
}
