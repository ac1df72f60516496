package org.lanvotia.taxi.driver.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure on-device trip metering: distance accumulated from GPS fixes and the
 * fare estimate for it.
 */
object LocalMeter {
    /** Below this the fix is treated as stationary GPS drift — no accumulation. */
    private const val MIN_STEP_M = 15.0

    /** Above this a single hop is a GPS jump, not real driving — not counted. */
    private const val MAX_STEP_M = 2000.0

    private const val EARTH_R = 6_371_000.0

    /** Great-circle distance in metres (haversine). */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2).pow(2)
        // Rounding can push sqrt(a) just above 1 for near-antipodal points, and asin would then
        // return NaN.
        return EARTH_R * 2 * asin(minOf(1.0, sqrt(a)))
    }

    /**
     * Fold one GPS fix into the persisted meter for [orderId] and return the
     * updated distance in metres. Hops below [MIN_STEP_M] (stationary drift)
     * accumulate nothing and leave the last point unchanged; hops above
     * [MAX_STEP_M] (GPS jumps) are not counted but still move the last point.
     */
    fun advance(store: OfflineStore, orderId: String, lat: Double, lng: Double): Double {
        val last = store.lastPoint(orderId)
        if (last == null) {
            // The first fix only sets the anchor and adds no distance.
            store.setLastPoint(orderId, lat, lng)
            return store.meters(orderId)
        }
        val d = distance(last.first, last.second, lat, lng)
        if (d < MIN_STEP_M) {
            // The anchor stays put, so slow creep is measured from it and counts once it passes 15
            // m in total.
            return store.meters(orderId)
        }
        if (d <= MAX_STEP_M) {
            store.setMeters(orderId, store.meters(orderId) + d)
        }
        // After a jump, the next hop is measured from the new position, not the old one.
        store.setLastPoint(orderId, lat, lng)
        return store.meters(orderId)
    }

    /**
     * Fare for the locally-metered fields: base + perKm·km + perMin·min, with
     * minFare as the floor, rounded to a whole amount. Zero without a rate.
     */
    fun fare(rate: TariffRate?, meters: Double, seconds: Long): Double {
        val r = rate ?: return 0.0
        val raw = r.baseFare + r.perKm * (meters / 1000.0) + r.perMin * (seconds / 60.0)
        // With base 5, perKm 2, 3000 m, perMin 0.5 and 600 s, raw is 16; a minFare of 20 gives 20.
        return Math.round(max(r.minFare, raw)).toDouble()
    }
}
