/*
 * Holds a decoded JSON reply with the driver, online flag, today's figures, active order, tariffs
 * and classes.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as false, null or empty.
 */
@Serializable
data class MeResp(
    val ok: Boolean = false,
    val driver: Driver? = null,
    val online: Boolean = false,
    val today: Today = Today(),
    @SerialName("active_order") val activeOrder: TripOrder? = null,
    @SerialName("allowed_tariffs") val allowedTariffs: List<String> = emptyList(),
    val classes: List<TariffClass> = emptyList(),
    val error: String? = null,
)
