package org.lanvotia.taxi.driver.ui

/** Вкладки главного экрана. */
enum class HomeTab { ORDERS, HISTORY, PROFILE }
