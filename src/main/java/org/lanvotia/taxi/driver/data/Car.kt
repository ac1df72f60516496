package org.lanvotia.taxi.driver.data

import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so a driver without car details still decodes.
 */
@Serializable
data class Car(
    val color: String? = null,
    val make: String? = null,
    val model: String? = null,
    val plate: String? = null,
)
