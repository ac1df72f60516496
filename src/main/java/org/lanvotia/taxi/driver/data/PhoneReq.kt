/*
 * Serializable request body carrying one required phone string.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable data class PhoneReq(val phone: String)
