/*
 * Serializable ok flag with an optional TripOrder and error; absent fields default to false or
 * null.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderResp(
    val ok: Boolean = false,
    val order: TripOrder? = null,
    val error: String? = null
)
