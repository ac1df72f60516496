/*
 * Decoded JSON route reply; absent keys give false, zero distance_m and duration_s, and null
 * geometry.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteResp(
    val ok: Boolean = false,
    @SerialName("distance_m") val distanceM: Int = 0,
    @SerialName("duration_s") val durationS: Int = 0,
    val geometry: List<List<Double>>? = null,
)
