/*
 * Decoded reply to starting a phone login code; any absent field defaults to false or null.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartResp(
    val ok: Boolean = false,
    val sent: Boolean = false,
    @SerialName("dev_code") val devCode: String? = null,
    val error: String? = null
)
