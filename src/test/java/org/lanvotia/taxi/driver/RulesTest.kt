package org.lanvotia.taxi.driver

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lanvotia.taxi.driver.data.LocalMeter
import org.lanvotia.taxi.driver.data.OfflineStore
import org.lanvotia.taxi.driver.data.TariffRate

/** The rules the trip jobs rest on: the on-device meter and the offline queue. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val store = OfflineStore(ApplicationProvider.getApplicationContext())

    @Test fun meterSkipsDriftAndJumpsButCountsSlowCreepFromTheAnchor() {
        val north = 0.0001 // about 11 m of latitude
        assertEquals(0.0, LocalMeter.advance(store, "o", 37.95, 58.38), 0.0)
        // Drift under 15 m adds nothing and keeps the anchor, so two small steps count together.
        assertEquals(0.0, LocalMeter.advance(store, "o", 37.95 + north, 58.38), 0.0)
        val creep = LocalMeter.advance(store, "o", 37.95 + 2 * north, 58.38)
        assertEquals(LocalMeter.distance(37.95, 58.38, 37.95 + 2 * north, 58.38), creep, 0.5)
        // A hop over 2 km is a GPS jump: not counted, but the next hop starts from it.
        assertEquals(creep, LocalMeter.advance(store, "o", 38.0, 58.38), 0.5)
        val hop = LocalMeter.advance(store, "o", 38.005, 58.38) - creep
        assertEquals(LocalMeter.distance(38.0, 58.38, 38.005, 58.38), hop, 0.5)
    }

    @Test fun fareFollowsTheRateWithTheMinimumAsFloor() {
        val rate = TariffRate(baseFare = 5.0, perKm = 2.0, perMin = 0.5, minFare = 10.0)
        assertEquals(19.0, LocalMeter.fare(rate, 5_000.0, 480), 0.0)
        assertEquals(10.0, LocalMeter.fare(rate, 1_000.0, 60), 0.0)
        assertEquals(0.0, LocalMeter.fare(null, 5_000.0, 480), 0.0)
    }

    @Test fun queueKeepsOneEntryPerOrderAndActionMovingTheNewestToTheEnd() {
        store.enqueue(OfflineStore.Pending("a", "arrived", 1.0, 2.0, 0.0))
        store.enqueue(OfflineStore.Pending("a", "start", null, null, 0.0))
        store.enqueue(OfflineStore.Pending("a", "arrived", 3.0, 4.0, 10.0))
        assertEquals(
            listOf(OfflineStore.Pending("a", "start", null, null, 0.0), OfflineStore.Pending("a", "arrived", 3.0, 4.0, 10.0)),
            store.queue(),
        )
    }
}
