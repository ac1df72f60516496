package org.lanvotia.taxi.driver.ui

/** Маршруты приложения. */
enum class Route { LOADING, AUTH, REGISTER, PENDING, HOME }
