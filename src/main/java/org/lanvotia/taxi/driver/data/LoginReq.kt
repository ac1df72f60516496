/*
 * Login request body for kotlinx.serialization; deviceToken is optional and is serialized under
 * the key device_token.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(
    val phone: String,
    val password: String,
    @SerialName("device_token") val deviceToken: String? = null
)
