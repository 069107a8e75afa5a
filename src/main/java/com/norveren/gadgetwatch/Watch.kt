/*
 * Holds a watch's id and its name.
 */
package com.norveren.gadgetwatch

data class Watch(val id: String, val name: String)
