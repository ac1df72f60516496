/*
 * Deserialized login response; each field has a default, so missing keys yield ok = false and null
 * values.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val ok: Boolean = false,
    val token: String? = null,
    val driver: Driver? = null,
    val error: String? = null
)
