package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Registration request body: the wizard's fields. */
@Serializable
data class RegisterReq(
    val phone: String,
    val password: String,
    val name: String,
    @SerialName("city_id") val cityId: String,
    @SerialName("car_make") val carMake: String,
    @SerialName("car_model") val carModel: String,
    @SerialName("car_color") val carColor: String,
    @SerialName("car_plate") val carPlate: String,
)
