/*
 * Serializable holder of an ok flag and a City list; absent fields default to false and empty.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class ConfigResp(
    val ok: Boolean = false,
    val cities: List<City> = emptyList(),
)
