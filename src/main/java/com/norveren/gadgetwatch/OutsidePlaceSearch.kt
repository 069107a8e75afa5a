/*
 * Passes a place query straight to the outdoor client and returns its places unchanged.
 */
package com.norveren.gadgetwatch

import com.norveren.publicdata.SignalOutdoorClient
import com.norveren.publicdata.SignalPlace

private class OutsidePlaceSearch(private val api: SignalOutdoorClient) {
    suspend fun search(query: String): List<SignalPlace> = api.searchPlaces(query)
}
