/*
 * Singleton MutableStateFlows let components publish and collect the latest values; each starts as
 * null, false or zero until assigned.
 */
package org.lanvotia.taxi.driver.location

import kotlinx.coroutines.flow.MutableStateFlow
import org.lanvotia.taxi.driver.data.PollResp

/** Process-wide shared state. */
object LiveState {
    val poll = MutableStateFlow<PollResp?>(null)
    val online = MutableStateFlow(false)
    val lastLoc = MutableStateFlow<Loc?>(null)
    /** live meter readout */
    val meter = MutableStateFlow(MeterState())
    val offline = MutableStateFlow(false)

    data class MeterState(val meters: Double = 0.0, val price: Double = 0.0)
}
