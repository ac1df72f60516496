/*
 * Trips response; each field has a default, so JSON with absent keys still decodes.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class TripsResp(
    val ok: Boolean = false,
    val summary: EarnSummary = EarnSummary(),
    val trips: List<TripHistoryItem> = emptyList()
)
