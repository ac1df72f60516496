package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wallet response: balance, daily earnings and payouts. */
@Serializable
data class WalletResp(
    val ok: Boolean = false,
    val wallet: Wallet = Wallet(),
    /** Minimum payout amount. */
    @SerialName("min_payout") val minPayout: Double = 20.0,
    /** Optional note about payouts. */
    @SerialName("payout_note") val payoutNote: String? = null,
    /** Earnings per day. */
    val daily: List<DayEarn> = emptyList(),
    /** Payout history. */
    val payouts: List<Payout> = emptyList(),
    val error: String? = null
)
