/*
 * An exception that carries only a message string, with no cause attached.
 */
package com.norveren.gadgetwatch

class ProviderFailure(message: String) : Exception(message)
