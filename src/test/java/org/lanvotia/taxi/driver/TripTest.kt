package org.lanvotia.taxi.driver

import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.lanvotia.taxi.driver.data.LocalMeter
import org.lanvotia.taxi.driver.data.OfflineStore
import org.robolectric.annotation.Config

/** Jobs 8–10: driving the trip, metering it, and working on while the server is gone. */
@Config(qualifiers = "w411dp-h891dp") // a phone's height, so the done screen's button is on screen
class TripTest : AppTest() {
    private fun trips(token: String) = call("/api/driver/trips", null, token)["trips"]!!.jsonArray

    private fun accepted(token: String, metered: Boolean = false, tariff: String = "econom") {
        goOnline(token)
        order(price = 35.0, metered = metered, tariff = tariff)
        slide("Проведите, чтобы принять")
        waitText("Я на месте")
    }

    @Test fun arrivedStartCompleteAndDoneScreenReturnsHome() {
        val token = driver(tariff = "business")
        accepted(token, tariff = "business")
        until(10_000) { vm.state.value.toPickupGeometry != null }
        click("Я на месте")
        waitText("Начать поездку")
        Thread.sleep(1_500) // business rate: waiting is paid from the first started minute
        click("Начать поездку")
        waitText("Проведите, чтобы завершить")
        until(10_000) { vm.state.value.tripGeometry != null }
        slide("Проведите, чтобы завершить")
        waitText("Поездка завершена")
        waitText("37") // 35 TMT fare + 2 TMT for one started minute of waiting
        waitText("В том числе ожидание")
        waitText("Наличными от пассажира")
        click("Готово")
        waitText("Ждём заказы поблизости")
        assertEquals(37.0, trips(token).single().jsonObject["amount"]!!.jsonPrimitive.double, 0.0)
    }

    @Test fun meteredTripFollowsFixesAndCompletesAtServersFare() {
        val token = driver()
        accepted(token, metered = true)
        click("Я на месте")
        click("Начать поездку")
        waitText("Проведите, чтобы завершить")
        val id = vm.state.value.activeOrder!!.id
        until(20_000) { OfflineStore(app).lastPoint(id) != null }
        // Three hops of about 1.7 km, each picked up by a tick of the service.
        var total = 0.0
        var lat = 37.951
        repeat(3) {
            total += LocalMeter.distance(lat, 58.381, lat + 0.015, 58.381)
            lat += 0.015
            setFix(lat, 58.381)
            until(20_000) { vm.state.value.meters >= total - 1 }
        }
        // The server's meter prices the same fixes: econom, 5 base + 2 per km + 0.5 per minute.
        until(20_000) { vm.state.value.localPrice >= 5 + 2 * total / 1000 - 1 }
        waitText("%.1f км · ".format(vm.state.value.meters / 1000))
        slide("Проведите, чтобы завершить")
        waitText("Поездка завершена")
        val earned = trips(token).single().jsonObject["amount"]!!.jsonPrimitive.double
        assertEquals(5 + 2 * total / 1000, earned, 1.5)
        waitText(earned.toInt().toString())
    }

    @Test fun actionsQueueOfflineAndTheServiceSendsThemOnceTheServerIsBack() {
        val token = driver()
        accepted(token)
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        click("Я на месте")
        waitText("Нет связи · 1 действий отправим позже")
        click("Начать поездку")
        slide("Проведите, чтобы завершить")
        waitText("Нет связи — отправим позже")
        click("Готово")
        // One more queued action, which the server will reject: it is dropped, not retried.
        OfflineStore(app).enqueue(OfflineStore.Pending("no-such-order", "arrived", null, null, 0.0))

        server.start(port)
        until(30_000) { trips(token).isNotEmpty() && OfflineStore(app).queue().isEmpty() }
    }
}
