/*
 * Serializable payout record whose defaults fill any key a payload leaves out.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In serialized form, createdAt is read from and written to the created_at key.
 */
@Serializable
data class Payout(
    val id: String = "",
    val amount: Double = 0.0,
    val status: String = "requested",
    val method: String = "cash",
    val note: String? = null,
    @SerialName("created_at") val createdAt: String = ""
)
