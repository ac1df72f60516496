/*
 * Serializable poll reply; each field has a default, so missing JSON keys decode as false or null.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class PollResp(
    val ok: Boolean = false,
    val online: Boolean = false,
    val order: TripOrder? = null,
    val offer: TripOrder? = null,
    val error: String? = null
)
