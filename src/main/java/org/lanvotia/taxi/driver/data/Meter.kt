/*
 * Decodes a meter reading from JSON; a missing distance_m or price defaults to zero.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Meter(
    @SerialName("distance_m") val distanceM: Int = 0,
    val price: Double = 0.0,
)
