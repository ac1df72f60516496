package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A driver document and its review status. */
@Serializable
data class DriverDoc(
    val kind: String = "",
    val status: String = "pending",
    val note: String? = null,
    @SerialName("size_kb") val sizeKb: Int = 0,
)
