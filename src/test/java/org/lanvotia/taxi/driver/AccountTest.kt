/*
 * Checks trip history, the wallet with payout requests, and the profile switches with logout. Each
 * test builds its data through the server's HTTP endpoints with AppTest helpers. It then launches
 * the app with a driver's token and waits for texts on screen. Some tests also check the view
 * model's state or read the server back.
 */
package org.lanvotia.taxi.driver

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Jobs 11–13: trip history, the wallet with payouts, and the profile's settings and logout. */
class AccountTest : AppTest() {
    /** One whole trip driven through the server's own endpoints. */
    private fun trip(token: String, price: Double, payment: String) {
        // The driver goes online at a fixed point before the order exists, then offline once the
        // trip ends.
        call("/api/driver/online", """{"online":true,"lat":37.95,"lng":58.38}""", token)
        val id = order(price = price, payment = payment)
        call("/api/driver/offer/accept", """{"order_id":"$id"}""", token)
        // The trip actions go in the same order as the trip screen's buttons.
        for (a in listOf("arrived", "start", "complete")) call("/api/driver/trip", """{"order_id":"$id","action":"$a"}""", token)
        call("/api/driver/online", """{"online":false}""", token)
    }

    private fun tripsAndHome(): String {
        val token = driver()
        // The totals are 30 + 40 + 25 = 95 in all: 70 in cash and 25 through "lanvotia".
        trip(token, 30.0, "cash"); trip(token, 40.0, "cash"); trip(token, 25.0, "lanvotia")
        launch(token)
        click("История")
        return token
    }

    @Test fun historyListsTripsAndFiltersByPayment() {
        tripsAndHome()
        waitText("3 поездок · 95 TMT")
        waitText("Проспект Махтумкули, 12")
        // Each payment chip narrows both the count and the sum shown in the header.
        click("Наличные")
        waitText("2 поездок · 70 TMT")
        click("Безнал")
        waitText("1 поездок · 25 TMT")
    }

    @Test fun walletShowsBalanceAndPayoutsWithinAndOverIt() {
        val token = tripsAndHome()
        click("Кошелёк")
        waitText("Доступно к выводу")
        waitText("Безналом через Lanvotia")
        click("Вывести деньги")
        // 90 is rejected with the over-balance message, while 22 below is accepted.
        type("Сумма, TMT", "90")
        click("Подать заявку")
        waitText("Столько вывести нельзя — проверьте доступный остаток")

        click("Вывести деньги")
        type("Сумма, TMT", "22")
        click("Подать заявку")
        waitText("Заявка отправлена — деньги придут после проверки")
        waitText("На обработке 22 TMT")
        val w = call("/api/driver/wallet", null, token)
        // The single payout is the 22 request, so the rejected one left no record on the server.
        assertEquals("requested", w["payouts"]!!.jsonArray.single().jsonObject.str("status"))
    }

    @Test fun profileSwitchesGoToServerAndFollowItsAnswerAndLogoutReturnsToLogin() {
        launch(driver(tariff = "comfort"))
        click("Профиль")
        waitText("Ваша машина — Комфорт")
        val switches = { ui.onAllNodes(isToggleable()) }
        // The profile shows four switches. This test uses index 0 (on at first, switching it
        // leaves only "comfort"), index 2 (the "lanvotia" payment method) and index 3 (intercity
        // orders).
        until(10_000) { switches().fetchSemanticsNodes().size == 4 }
        switches()[0].performScrollTo().assertIsOn().performClick()
        // The wait is on the view model's driver, and only then is the switch checked. This shows
        // the switch follows the server's answer.
        until(10_000) { vm.state.value.driver?.acceptedTariffs == listOf("comfort") }
        switches()[0].assertIsOff()
        switches()[2].performScrollTo().performClick()
        until(10_000) { "lanvotia" !in vm.state.value.driver!!.paymentMethods }
        switches()[2].assertIsOff()
        switches()[3].performScrollTo().performClick()
        until(10_000) { vm.state.value.driver?.acceptsIntercity == false }
        // "%2B" is the encoded "+", giving the default phone that driver() registers.
        val d = call("/api/admin/driver?phone=%2B99365000001")["driver"]!!.jsonObject
        assertEquals(listOf("comfort"), d["accepted_tariffs"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertFalse(d["accepts_intercity"]!!.jsonPrimitive.boolean)

        // Logging out returns the app to the login screen, known by its title.
        ui.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        waitText("Вход для водителей")
    }
}
