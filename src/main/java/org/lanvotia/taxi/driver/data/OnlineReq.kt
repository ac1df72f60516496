/*
 * Request body for switching online status, with optional position and heading.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable data class OnlineReq(val online: Boolean, val lat: Double? = null, val lng: Double? = null, val heading: Double? = null)
