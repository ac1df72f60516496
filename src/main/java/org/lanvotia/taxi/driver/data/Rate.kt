/*
 * Carries fare settings read from snake_case JSON keys through kotlinx.serialization.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys keep the defaults, so every money field becomes zero and free waiting time becomes
 * three minutes.
 */
@Serializable
data class Rate(
    @SerialName("base_fare") val baseFare: Double = 0.0,
    @SerialName("per_km") val perKm: Double = 0.0,
    @SerialName("per_min") val perMin: Double = 0.0,
    @SerialName("min_fare") val minFare: Double = 0.0,
    @SerialName("free_wait_min") val freeWaitMin: Int = 3,
    @SerialName("wait_per_min") val waitPerMin: Double = 0.0,
)
