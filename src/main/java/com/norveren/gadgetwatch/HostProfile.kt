/*
 * Serializable value pairing an id with a name; equality compares both fields.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class HostProfile(val id: String, val name: String)
