/*
 * Holds one driver's profile as a serializable record, mapping snake_case wire keys onto Kotlin
 * properties so that payloads with missing keys still decode.
 */
package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: an absent
 * status becomes "pending", acceptsIntercity becomes true, lists stay empty, and nullable fields
 * stay null.
 */
@Serializable
data class Driver(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val status: String = "pending",
    @SerialName("reject_reason")   val rejectReason: String? = null,
    @SerialName("payment_methods") val paymentMethods: List<String> = emptyList(),
    val car: Car = Car(),
    val rating: Double? = null,
    @SerialName("trips_total")    val tripsTotal: Int = 0,
    @SerialName("accepts_intercity") val acceptsIntercity: Boolean = true,
    // city assignment + tariff class + which passenger fares this driver may
    // take.
    @SerialName("city_id")        val cityId: String? = null,
    @SerialName("tariff_class")   val tariffClass: String? = null,
    @SerialName("accepted_tariffs") val acceptedTariffs: List<String> = emptyList(),
    @SerialName("avatar_url")     val avatarUrl: String? = null,
)
