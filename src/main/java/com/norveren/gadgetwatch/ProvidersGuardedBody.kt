/*
 * Runs a suspending block and wraps its value in a successful Result.
 */
package com.norveren.gadgetwatch

internal suspend fun <T> guardedBody(block: suspend () -> T): Result<T> =
    Result.success(block())
