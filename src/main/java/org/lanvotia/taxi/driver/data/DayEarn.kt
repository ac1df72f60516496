/*
 * One day's cash and cashless totals and trip count, with defaults for absent fields.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class DayEarn(
    val day: String = "",
    val cash: Double = 0.0,
    val cashless: Double = 0.0,
    val trips: Int = 0,
)
