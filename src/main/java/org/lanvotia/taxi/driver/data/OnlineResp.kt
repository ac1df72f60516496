/*
 * Serializable holder of ok and online flags plus an optional error; absent fields default to
 * false or null.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class OnlineResp(
    val ok: Boolean = false,
    val online: Boolean = false,
    val error: String? = null
)
