/*
 * Trip request with an order id and an action; position and meter distance are optional and null
 * by default.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TripReq(
    @SerialName("order_id") val orderId: String,
    val action: String,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("meter_distance_m") val meterDistanceM: Double? = null
)
