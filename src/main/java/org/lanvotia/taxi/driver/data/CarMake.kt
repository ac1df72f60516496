package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

/** A car make and its models; missing keys decode as empty. */
@Serializable
data class CarMake(
    val name: String = "",
    val models: List<String> = emptyList(),
)
