/*
 * Serializable daily totals: earnings and trip count, both defaulting to zero.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class Today(val earnings: Double = 0.0, val trips: Int = 0)
