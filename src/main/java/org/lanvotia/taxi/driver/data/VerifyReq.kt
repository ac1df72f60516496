/*
 * Serializable request body pairing a phone with a code, plus an optional device token.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token is serialized under the key device_token and defaults to null.
 */
@Serializable data class VerifyReq(
    val phone: String, val code: String,
    @SerialName("device_token") val deviceToken: String? = null,
)
