/*
 * A serializable ok flag and DriverDoc list, defaulting to false and empty when absent.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentsResp(
    val ok: Boolean = false,
    val documents: List<DriverDoc> = emptyList(),
)
