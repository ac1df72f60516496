/*
 * Carries optional driver settings as a JSON request body, each field mapped to a snake_case key
 * through SerialName.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, any field left at its null default is omitted from the encoded
 * output.
 */
@Serializable
data class SettingsReq(
    @SerialName("accepts_intercity") val acceptsIntercity: Boolean? = null,
    @SerialName("accepts_lanvotia")     val acceptsLanvotia: Boolean? = null,
    @SerialName("accepted_tariffs")  val acceptedTariffs: List<String>? = null,
)
