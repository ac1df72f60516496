package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

/** Driver earnings rollup. */
@Serializable
data class EarnSummary(
    val today: Double = 0.0,
    val week: Double = 0.0,
    val total: Double = 0.0,
    val trips: Int = 0,
)
