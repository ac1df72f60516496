/*
 * Serializable passenger record whose defaults let a payload omit the name or phone.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class Passenger(val name: String = "", val phone: String? = null)
