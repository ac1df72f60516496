/*
 * Signs a driver in, either by phone and password or by a one-time code. All form state lives in
 * remembered locals. Every server call goes through send, which sets busy, clears the error and
 * turns failures into a message. The code path takes two presses: the first requests a code, the
 * second verifies it. Both paths end in signedIn, which accepts an answer only when ok, token and
 * driver are all present.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lanvotia.taxi.driver.data.LoginReq
import org.lanvotia.taxi.driver.data.LoginResp
import org.lanvotia.taxi.driver.data.PhoneReq
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.data.VerifyReq
import retrofit2.HttpException

/**
 * Вход водителя: по телефону и паролю или по одноразовому коду.
 */
@Composable
fun LoginScreen(vm: DriverViewModel) {
    // The scope belongs to this composition, so leaving the screen cancels a call still in flight.
    val scope = rememberCoroutineScope()
    var byCode by remember { mutableStateOf(false) }
    // The field starts with a four-character prefix, and the buttons need at least 9 characters,
    // so the prefix alone cannot be sent.
    var phone by remember { mutableStateOf("+993") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs one server call; an error answer shows the server's text, any other failure the
    // no-connection text, and the screen stays as it is.
    fun send(call: suspend () -> Unit) {
        // Busy is set before the launch so the buttons disable at once. It is cleared after the
        // call whether it succeeded or failed.
        busy = true; error = null
        scope.launch {
            try { call() } catch (e: Exception) {
                // A call that returns its body directly throws HttpException on a non-2xx answer,
                // as loginStart and loginVerify do here. The server's "error" text is shown when
                // present, otherwise the fallback.
                error = (e as? HttpException)?.let { Repo.errorText(it.response()?.errorBody()) } ?: "Нет связи — попробуйте ещё раз"
            }
            busy = false
        }
    }
    // A null answer, such as a successful reply without a body, takes the failure branch.
    suspend fun signedIn(r: LoginResp?) {
        val token = r?.token
        val driver = r?.driver
        if (r?.ok != true || token == null || driver == null) { error = r?.error ?: "Не удалось войти"; return }
        // The token is saved before refreshMe because Repo's interceptor reads it for each
        // request. Otherwise the refresh would go out without authorisation.
        Repo.saveToken(token)
        vm.onLoggedIn(driver)
        vm.refreshMe()
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Text("Вход для водителей", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching modes clears only the error. A code already requested stays requested.
            FilterChip(selected = !byCode, onClick = { byCode = false; error = null }, label = { Text("По паролю") })
            FilterChip(selected = byCode, onClick = { byCode = true; error = null }, label = { Text("По коду") })
        }
        Spacer(Modifier.height(8.dp))
        Field("Телефон", phone, { phone = it }, keyboard = KeyboardType.Phone)
        if (!byCode) {
            PasswordField(password) { password = it }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    send {
                        val r = Repo.api.login(LoginReq(phone, password))
                        // login returns the whole response, so a non-2xx answer is handled here
                        // instead of in send's catch.
                        if (r.isSuccessful) signedIn(r.body()) else error = Repo.errorText(r.errorBody()) ?: "Не удалось войти"
                    }
                },
                enabled = !busy && phone.length >= 9 && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Войти") }
        } else {
            if (codeSent) Field("Код из СМС", code, { code = it }, keyboard = KeyboardType.Number)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    send {
                        // codeSent takes r.ok, so after a failed request the next press asks for a
                        // code again instead of verifying.
                        if (!codeSent) {
                            val r = Repo.api.loginStart(PhoneReq(phone))
                            codeSent = r.ok
                            // Without SMS the server hands the code back, and it is filled in.
                            code = r.devCode ?: ""
                            if (!r.ok) error = r.error ?: "Не удалось отправить код"
                        } else signedIn(Repo.api.loginVerify(VerifyReq(phone, code)))
                    }
                },
                enabled = !busy && phone.length >= 9 && (!codeSent || code.isNotBlank()),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text(if (codeSent) "Войти по коду" else "Получить код") }
        }
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(20.dp))
        // Registration is reached through the view model's route.
        TextButton(onClick = { vm.goRegister() }, modifier = Modifier.fillMaxWidth()) { Text("Стать водителем — регистрация") }
    }
}
