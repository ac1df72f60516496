/*
 * Serializable trip-action reply; every field has a default, so absent JSON keys still decode.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TripActionResp(
    val ok: Boolean = false,
    val status: String? = null,
    val earned: Double? = null,
    @SerialName("waiting_fee") val waitingFee: Double = 0.0,
    @SerialName("distance_m") val distanceM: Int = 0,
    val method: String? = null,
    val error: String? = null,
)
