package org.lanvotia.taxi.driver

import android.app.Notification
import android.app.NotificationManager
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanvotia.taxi.driver.location.LiveState
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.JsonNull

/** Jobs 6 and 7: going online and offline; offers reach the driver through the service's poll. */
class OnlineAndOfferTest : AppTest() {
    /**
     * Reads the driver with phone +99365000001 from the admin endpoint, which answers with the
     * driver record, its online flag, its last stored position and its documents; %2B is the query
     * form of the leading plus.
     */
    private fun held() = call("/api/admin/driver?phone=%2B99365000001")

    @Test fun onlineStartsTheServiceWithItsNotificationAndOfflineStopsIt() {
        goOnline()
        val h = held()
        // The server sets online only for an approved driver, so true here shows the request
        // passed that check.
        assertTrue(h["online"]!!.jsonPrimitive.boolean)
        // The server stores the latitude sent with the online request, so this confirms the app
        // posted a position, to within 1e-6 degrees.
        assertEquals(37.951, h["lat"]!!.jsonPrimitive.double, 1e-6)
        val ongoing = shadowOf(service!!.get()).lastForegroundNotification
        // Masks the flags to check that the service's notification is marked as an ongoing event.
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Waits up to 10 s until LiveState.poll is non-null, that is until a poll result has been
        // published.
        until(10_000) { LiveState.poll.value != null }

        click("Уйти с линии")
        waitText("Выйти на линию")
        assertFalse(held()["online"]!!.jsonPrimitive.boolean)
        // Robolectric records stopService calls, and the next recorded stop must name
        // DriverForegroundService.
        assertTrue(shadowOf(app).nextStoppedService.component!!.className.endsWith("DriverForegroundService"))
        service!!.destroy() // the host's part of the stop
        service = null
        // After onDestroy has run, the shared LiveState must report offline.
        assertFalse(LiveState.online.value)
    }

    @Test fun notApprovedAndLostConnectionShowTheirMessages() {
        val token = driver()
        launch(token)
        // Rejecting the driver makes the server answer the online request with ok false and error
        // NOT_APPROVED, which the app must turn into the message below.
        call("/api/admin/driver/review", """{"driver_id":"${held()["driver"]!!.jsonObject.str("id")}","status":"rejected"}""")
        click("Выйти на линию")
        waitText("Аккаунт ещё не одобрен")
        click("Ок")
        // With the server stopped the request cannot connect, so the app must show the
        // no-connection message rather than the approval one.
        server.stop()
        click("Выйти на линию")
        waitText("Нет связи — попробуйте ещё раз")
    }

    @Test fun offerShowsItsDetailsAndNotifiesAndSlidingAcceptsIt() {
        goOnline()
        // The order reaches the app only as the offer in a poll answer: the server offers the
        // first searching order that is under 60 s old, not declined by this driver and of a
        // tariff the driver accepts.
        val id = order(price = 42.0)
        waitText("Новый заказ")
        waitText("42")
        waitText("НАЛИЧНЫЕ")
        waitText("Проспект Махтумкули, 12")
        waitText("Аэропорт")
        waitText("У второго подъезда")
        // This text rests on to_pickup_m, which the server fills only when it knows the driver's
        // position.
        waitText("км до вас")
        waitText("Проведите, чтобы принять · ") // the countdown
        val nm = app.getSystemService(NotificationManager::class.java)
        // Several notifications may be posted, the service's among them, so the offer's is picked
        // by its title prefix.
        val n = shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Новый заказ") }
        // The title joins the price with the currency the server sends, 42 and TMT here.
        assertEquals("Новый заказ · 42 TMT", n.extras.getString(Notification.EXTRA_TITLE))

        slide("Проведите, чтобы принять")
        waitText("Я на месте")
        // Sliding accepts the offer, which makes this order the driver's active order.
        assertEquals(id, vm.state.value.activeOrder?.id)
    }

    /**
     * A metered order shows the meter instead of a fixed price, and lanvotia payment shows as
     * cashless; declining puts the driver in the order's declined set, so the next poll returns a
     * null offer for this driver.
     */
    @Test fun meteredOfferShowsMeterAndDeclineDropsIt() {
        val token = driver()
        goOnline(token)
        order(metered = true, payment = "lanvotia")
        waitText("По счётчику")
        waitText("БЕЗНАЛ · LANVOTIA")
        click("Отклонить")
        waitText("Ждём заказы поблизости")
        val poll = call("/api/driver/poll", "{}", token)
        assertEquals(JsonNull, poll["offer"])
        assertNull(vm.state.value.offer)
    }
}
