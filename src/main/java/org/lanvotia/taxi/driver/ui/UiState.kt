/*
 * Gathers what the driver UI shows into one immutable data class, so each update makes a new value
 * with the generated copy instead of changing fields.
 */
package org.lanvotia.taxi.driver.ui

import org.lanvotia.taxi.driver.data.CarMake
import org.lanvotia.taxi.driver.data.City
import org.lanvotia.taxi.driver.data.Driver
import org.lanvotia.taxi.driver.data.TariffClass
import org.lanvotia.taxi.driver.data.Today
import org.lanvotia.taxi.driver.data.TripOrder

/**
 * Defaults form the startup snapshot: loading route, orders tab, no driver, not online, zero
 * counters and empty lists, with nullable fields null until set.
 */
data class UiState(
    val route: Route = Route.LOADING,
    val tab: HomeTab = HomeTab.ORDERS,
    val driver: Driver? = null,
    val online: Boolean = false,
    val today: Today = Today(),
    val offer: TripOrder? = null,
    val activeOrder: TripOrder? = null,
    val cities: List<City> = emptyList(),
    val makes: List<CarMake> = emptyList(),
    val classes: List<TariffClass> = emptyList(),
    val allowedTariffs: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val offline: Boolean = false,
    val pendingCount: Int = 0,
    val meters: Double = 0.0,
    val localPrice: Double = 0.0,
    val done: TripDone? = null,
    val toPickupGeometry: List<List<Double>>? = null,
    val tripGeometry: List<List<Double>>? = null,
)
