/*
 * Holds a driver's trip count and money totals as a serializable value, with every field
 * defaulting to zero when absent.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only paidOut is renamed when serialized, to paid_out.
 */
@Serializable data class Wallet(
    val trips: Int = 0,
    val gross: Double = 0.0,
    val cash: Double = 0.0,
    val cashless: Double = 0.0,
    val commission: Double = 0.0,
    @SerialName("paid_out") val paidOut: Double = 0.0,
    val pending: Double = 0.0,
    val available: Double = 0.0,
)
