package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

/**
 * A body lacking fields decodes as ok=false with no makes.
 */
@Serializable
data class CarsResp(
    val ok: Boolean = false,
    val makes: List<CarMake> = emptyList(),
)
