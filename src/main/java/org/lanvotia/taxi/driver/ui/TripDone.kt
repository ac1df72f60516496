/*
 * Immutable value holding a finished trip's earnings, fee, distance, method and synced flag.
 */
package org.lanvotia.taxi.driver.ui

data class TripDone(val earned: Double, val waitingFee: Double, val distanceM: Int, val method: String, val synced: Boolean)
