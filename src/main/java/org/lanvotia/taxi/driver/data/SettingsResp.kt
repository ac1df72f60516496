package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys fall back to these defaults, so an absent "ok" reads as false while intercity
 * stays accepted and lists are empty.
 */
@Serializable
data class SettingsResp(
    val ok: Boolean = false,
    /** true — берёт межгород, false — не беспокоить на межгороде */
    @SerialName("accepts_intercity") val acceptsIntercity: Boolean = true,
    /** Способы оплаты, которые принимает водитель */
    @SerialName("payment_methods")  val paymentMethods: List<String> = emptyList(),
    /** Класс авто */
    @SerialName("tariff_class")     val tariffClass: String? = null,
    /** Тарифы на которые водитель подписан */
    @SerialName("accepted_tariffs") val acceptedTariffs: List<String> = emptyList(),
    /** Разрешённые тарифы */
    @SerialName("allowed_tariffs")  val allowedTariffs: List<String> = emptyList(),
)
