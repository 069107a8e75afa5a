/*
 * Contract for the watch link: start it, list apps, select a host, open a watch, send keyed
 * dictionaries and close it.
 */
package com.norveren.gadgetwatch

import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem

interface WatchTransport {
    fun start()
    fun apps(): List<String>
    suspend fun select(host: String?)
    suspend fun open(watch: String)
    suspend fun send(watch: String, data: Map<UInt, PebbleDictionaryItem>): Boolean
    fun close()
}
