/*
 * Pairs a new host by sending the trimmed code to /v1/pair. It then fetches /v1/capabilities with
 * the returned token and accepts only version 1. Only after both succeed are the host, its token
 * and its profiles saved and polling started.
 */
package com.norveren.gadgetwatch

import java.util.UUID

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun AgentController.pairHostBody(name: String, url: String, code: String) {
    val id = UUID.randomUUID().toString()
    val cleanName = name.trim().ifBlank { "My computer" }
    val cleanUrl = hostClient.validate(url.trim())
    val draft = AgentHost(id = id, name = cleanName, url = cleanUrl)
    val paired = hostClient.request(draft, null, "/v1/pair", buildJsonObject { put("code", code.trim()); put("deviceName", "Agent Command phone") })
    // A missing token throws ProviderFailure before anything is stored.
    val token = paired["token"]?.jsonPrimitive?.content ?: throw ProviderFailure("Host did not return a pairing token.")
    val host = draft.copy(deviceId = paired["deviceId"]?.jsonPrimitive?.content.orEmpty())
    val capabilities = hostClient.request(host, token, "/v1/capabilities")
    require(capabilities["version"]?.jsonPrimitive?.int == 1)
    // The token is kept in keys under "host:<id>", apart from the host record.
    write { it.copy(keys = it.keys + ("host:$id" to token), agents = it.agents.copy(hosts = it.agents.hosts + host, hostProfiles = it.agents.hostProfiles + (id to hostClient.profiles(capabilities)))) }; startPolling()
    status("Computer paired. Add a background profile to send it tasks.")
}
