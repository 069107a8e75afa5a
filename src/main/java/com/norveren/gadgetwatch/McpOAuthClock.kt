/*
 * Returns the current wall-clock time in epoch milliseconds each time it is invoked as a function.
 */
package com.norveren.gadgetwatch

internal object McpOAuthClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
