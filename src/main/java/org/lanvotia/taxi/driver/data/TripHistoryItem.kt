/*
 * Holds one past trip as a kotlinx-serialization record, reading the snake_case keys order_id and
 * distance_m.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that lacks a key still decodes, with from and to left null.
 */
@Serializable
data class TripHistoryItem(
    @SerialName("order_id") val orderId: String = "",
    val amount: Double = 0.0,
    val method: String = "cash",
    @SerialName("distance_m") val distanceM: Int = 0,
    val from: String? = null,
    val to: String? = null,
    val at: String = "",
)
