package org.lanvotia.taxi.driver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lanvotia.taxi.driver.data.TokenStore

/** Jobs 1–3: the start restores the session; sign-in by password and by one-time code. */
class SessionTest : AppTest() {
    @Test fun withoutTokenShowsLoginAndLoadsCitiesAndMakes() {
        launch()
        waitText("Вход для водителей")
        until(10_000) { vm.s.value.cities.isNotEmpty() && vm.s.value.makes.isNotEmpty() }
        assertTrue(vm.s.value.makes.any { it.name == "Toyota" && "Camry" in it.models })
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
        assertEquals(null, TokenStore(app).token)
    }

    @Test fun passwordSignInKeepsTokenAndWrongPairStays() {
        driver()
        launch()
        waitText("Вход для водителей")
        ui.onNodeWithText("Телефон").performTextClearance()
        ui.onNodeWithText("Телефон").performTextInput("+99365000001")
        ui.onNodeWithText("Пароль").performTextInput("wrong1")
        click("Войти")
        waitText("Неверный телефон или пароль")
        assertEquals(null, TokenStore(app).token)
        ui.onNodeWithText("Пароль").performTextClearance()
        ui.onNodeWithText("Пароль").performTextInput("secret1")
        click("Войти")
        waitText("Выйти на линию")
        assertTrue(TokenStore(app).token != null)
    }

    @Test fun codeSignInWithServersCodeAndWrongCodeShowsError() {
        driver()
        launch()
        click("По коду")
        ui.onNodeWithText("Телефон").performTextClearance()
        ui.onNodeWithText("Телефон").performTextInput("+99365000001")
        click("Получить код")
        waitText("Код из СМС")
        ui.onNodeWithText("Код из СМС").performTextClearance()
        ui.onNodeWithText("Код из СМС").performTextInput("000000x")
        click("Войти по коду")
        waitText("Неверный код")
        val code = call("/api/driver/login/start", """{"phone":"+99365000001"}""").str("dev_code")
        ui.onNodeWithText("Код из СМС").performTextClearance()
        ui.onNodeWithText("Код из СМС").performTextInput(code)
        click("Войти по коду")
        waitText("Выйти на линию")
    }
}
