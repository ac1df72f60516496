/*
 * Serializable coordinate with an optional address; a missing lat or lng decodes as 0.0.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable data class Point(val lat: Double = 0.0, val lng: Double = 0.0, val address: String? = null)
