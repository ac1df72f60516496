/*
 * Decoded JSON reply carrying driver_id, status and error; any absent key becomes false or null.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResp(
    val ok: Boolean = false,
    @SerialName("driver_id") val driverId: String? = null,
    val status: String? = null,
    val error: String? = null,
)
