package org.lanvotia.taxi.driver.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Таймер ожидания. */
@Serializable data class Waiting(
    val seconds: Int = 0,
    @SerialName("free_sec") val freeSec: Int = 0,
    val fee: Double = 0.0,
)
