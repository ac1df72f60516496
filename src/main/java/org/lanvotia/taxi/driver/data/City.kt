/*
 * Serializable city with a string-keyed name map and coordinates; any field missing from input
 * takes its default.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class City(
    val id: String = "",
    val name: Map<String, String> = emptyMap(),
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
