/*
 * Serializes the JSON body to text and posts it to the provider's service, returning post's JSON
 * object.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.json.JsonObject

suspend fun Providers.evidence(
    url: String,
    searchKey: String,
    service: String,
    body: JsonObject,
): JsonObject = post(url, searchKey, service, body.toString(), "")
