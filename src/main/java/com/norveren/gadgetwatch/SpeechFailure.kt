/*
 * An Exception subclass for speech failures that carries only a message.
 */
package com.norveren.gadgetwatch

class SpeechFailure(message: String) : Exception(message)
