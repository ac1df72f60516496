package org.lanvotia.taxi.driver

import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanvotia.taxi.driver.data.TokenStore
import org.lanvotia.taxi.stub.TaxiServer
import org.robolectric.Shadows.shadowOf

/** Jobs 1–3: the start restores the session; sign-in by password and by one-time code. */
class SessionTest : AppTest() {
    @Test fun withoutTokenShowsLoginAndLoadsCitiesAndMakes() {
        launch()
        waitText("Вход для водителей")
        // Both lists come from the open config and cars endpoints, so they load before any
        // sign-in.
        until(10_000) { vm.state.value.cities.isNotEmpty() && vm.state.value.makes.isNotEmpty() }
        assertTrue(vm.state.value.makes.any { it.name == "Toyota" && "Camry" in it.models })
    }

    @Test fun savedTokenOfApprovedDriverOpensHome() {
        launch(driver())
        waitText("Мерген Атаев")
        waitText("Выйти на линию")
    }

    @Test fun savedTokenOfDriverUnderReviewOpensPending() {
        launch(driver(status = "pending"))
        waitText("Заявка на проверке")
    }

    @Test fun unknownTokenClearsItAndShowsLogin() {
        launch("gone-token")
        waitText("Вход для водителей")
        // The server answers an unknown token with 401, after which the stored token must be null.
        assertEquals(null, TokenStore(app).token)
    }

    @Test fun sessionLostWhileOnlineStopsTheService() {
        goOnline()
        // The new server reuses this port so that the address the app already uses still reaches
        // it.
        val port = URI(server.baseUrl).port
        server.stop()
        server = TaxiServer(File("stubs/server/seed.json")).start(port) // a server that knows no session
        launch() // the driver opens the app again
        waitText("Вход для водителей")
        // Losing the session while online must also stop the foreground service.
        assertTrue(shadowOf(app).nextStoppedService.component!!.className.endsWith("DriverForegroundService"))
    }

    @Test fun passwordSignInKeepsTokenAndWrongPairStays() {
        driver()
        launch()
        waitText("Вход для водителей")
        type("Телефон", "+99365000001")
        type("Пароль", "wrong1")
        click("Войти")
        waitText("Неверный телефон или пароль")
        // A failed sign-in must store no token.
        assertEquals(null, TokenStore(app).token)
        type("Пароль", "secret1")
        click("Войти")
        waitText("Выйти на линию")
        assertTrue(TokenStore(app).token != null)
    }

    @Test fun codeSignInWithServersCodeAndWrongCodeShowsError() {
        driver()
        launch()
        click("По коду")
        type("Телефон", "+99365000001")
        click("Получить код")
        waitText("Код из СМС")
        // This code has seven characters, so it cannot match the six-digit code the server makes.
        type("Код из СМС", "000000x")
        click("Войти по коду")
        waitText("Неверный код")
        // Each start call replaces the driver's code, so this call voids the code the app
        // requested and only the returned dev_code verifies.
        val code = call("/api/driver/login/start", """{"phone":"+99365000001"}""").str("dev_code")
        type("Код из СМС", code)
        click("Войти по коду")
        waitText("Выйти на линию")
    }
}
