/*
 * Describes a source by key, name and group; available defaults to true.
 */
package com.norveren.publicdata

data class SignalSource(
    val key: String,
    val name: String,
    val group: String,
    val available: Boolean = true
)
