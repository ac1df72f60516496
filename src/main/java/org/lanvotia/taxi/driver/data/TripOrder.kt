/*
 * Holds one trip order as decoded from or encoded to JSON by kotlinx.serialization, with
 * snake_case keys mapped to camelCase properties through SerialName.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that omits a key still decodes: for example, a
 * missing currency becomes "TMT" and a missing payment method becomes "cash".
 */
@Serializable
data class TripOrder(
    val id: String = "",
    val status: String = "",
    val pickup: Point = Point(),
    val dropoff: Point? = null,
    val metered: Boolean = false,
    val meter: Meter? = null,
    val rate: Rate? = null,
    @SerialName("distance_m") val distanceM: Int = 0,
    @SerialName("duration_s") val durationS: Int = 0,
    val price: Double = 0.0,
    val currency: String = "TMT",
    @SerialName("payment_method") val paymentMethod: String = "cash",
    val comment: String? = null,
    @SerialName("to_pickup_m") val toPickupM: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val passenger: Passenger? = null,
    val waiting: Waiting? = null,
    @SerialName("arrived_at") val arrivedAt: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("waiting_fee") val waitingFee: Double = 0.0,
)
