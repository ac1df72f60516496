/*
 * Holds four fare amounts: base, per kilometre, per minute and minimum.
 */
package org.lanvotia.taxi.driver.data

data class TariffRate(
    val baseFare: Double,
    val perKm: Double,
    val perMin: Double,
    val minFare: Double,
)
