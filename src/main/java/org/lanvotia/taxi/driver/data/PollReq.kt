/*
 * Serializable poll request whose position and heading fields each default to null.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class PollReq(
    val lat: Double? = null,
    val lng: Double? = null,
    val heading: Double? = null
)
