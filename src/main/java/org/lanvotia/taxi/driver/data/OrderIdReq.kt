/*
 * Serializable wrapper for one order id, serialized as order_id; it has no default, so decoding
 * fails without it.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderIdReq(
    @SerialName("order_id") val orderId: String
)
