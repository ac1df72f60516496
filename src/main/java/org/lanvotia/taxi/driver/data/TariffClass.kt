package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

/**
 * A tariff class with localized names and a rank.
 * An empty `id` means no class is set.
 */
@Serializable
data class TariffClass(
    val id: String = "",
    val name: Map<String, String> = emptyMap(),
    val rank: Int = 1,
)
