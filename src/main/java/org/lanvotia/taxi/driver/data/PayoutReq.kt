/*
 * Serializable payout request: amount and note default to null and method to "cash"; the note is
 * serialized under the name payout_note.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class PayoutReq(
    val amount: Double? = null,
    val method: String = "cash",
    @SerialName("payout_note") val payoutNote: String? = null,
)
