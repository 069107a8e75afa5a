/*
 * Stand-in for the watch SDK's message model (io.beldavex.pebblekit2 is in no registry): the
 * dictionary values a watchapp exchanges with the phone, send and receive results, and watch ids.
 */
package io.beldavex.pebblekit2.common.model

/** One value of a watch dictionary; size is the bytes it takes in a message. */
sealed class PebbleDictionaryItem {
    abstract val value: Any
    abstract val size: Int

    data class Text(override val value: String) : PebbleDictionaryItem() {
        // UTF-8 bytes plus the terminating NUL the watch reads.
        override val size get() = value.encodeToByteArray().size + 1
    }

    data class Int32(override val value: Int) : PebbleDictionaryItem() {
        override val size get() = 4
    }

    class Bytes(override val value: ByteArray) : PebbleDictionaryItem() {
        override val size get() = value.size
    }
}

enum class ReceiveResult { Ack, Nack }

enum class TransmissionResult { Success, FailedNotConnected }

data class WatchIdentifier(val asString: String)

/** A watch the phone app reports as connected. */
data class ConnectedWatch(val id: WatchIdentifier, val name: String)
