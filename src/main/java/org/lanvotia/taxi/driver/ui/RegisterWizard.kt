/*
 * Runs a five-step driver sign-up form and submits it to the backend. RegisterWizard keeps every
 * form field in local Compose state and uses canNext to decide, step by step, whether the forward
 * button is enabled. Each step is drawn with small helpers: the step bar, the headers, the
 * dropdown pickers, the document cards and the text fields. On the last step the forward button
 * starts submitRegistration in a coroutine. It registers, logs in with the same phone and
 * password, stores the token, uploads the document photos through uploadDoc, sends the order
 * settings and then hands the driver to the view model. Results reach the wizard only through its
 * setErr, setBusy and setSubmitted callbacks.
 */
package org.lanvotia.taxi.driver.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.lanvotia.taxi.driver.data.City
import org.lanvotia.taxi.driver.data.LoginReq
import org.lanvotia.taxi.driver.data.RegisterReq
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.data.SettingsReq
import org.lanvotia.taxi.driver.ui.theme.brand

/**
 * Step indices run from 0 to STEPS - 1. The header shows step + 1, the bar draws STEPS segments,
 * and index STEPS - 1 is the submit step. Changing this value also means changing the when blocks
 * that switch on fixed indices 0 to 3.
 */
private const val STEPS = 5

/**
 * Colour names as shown in the picker. The chosen string is sent unchanged as carColor.
 */
private val CAR_COLORS = listOf(
    "белый", "чёрный", "серебристый", "серый", "синий", "красный", "зелёный",
    "золотистый", "бежевый", "коричневый"
)

/**
 * Регистрационный мастер для водителя: пять коротких экранов с прогресс-баром.
 */
@Composable
fun RegisterWizard(vm: DriverViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Supplies st.cities for the city picker on step 1 and st.makes, with their model lists, for
    // step 2.
    val st by vm.state.collectAsState()

    // Index of the visible step. It is kept between 0 and STEPS - 1 by next() and back().
    var step by remember { mutableIntStateOf(0) }
    // True while a submission coroutine runs. It disables the forward button so the request is not
    // sent twice.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only after the whole submit sequence finishes. It keeps the forward button disabled for
    // good and shows the confirmation card on the last step.
    var submitted by remember { mutableStateOf(false) }

    // Fields
    var phone by remember { mutableStateOf("+993") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var cityId by remember { mutableStateOf("") }
    var make by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("") }
    var plate by remember { mutableStateOf("") }
    // Content URIs picked through the system chooser. They are read only at submit time, in
    // uploadDoc.
    var licenseUri by remember { mutableStateOf<Uri?>(null) }
    var vehicleUri by remember { mutableStateOf<Uri?>(null) }
    var acceptLanvotia by remember { mutableStateOf(true) }
    var acceptIntercity by remember { mutableStateOf(true) }

    // GetContent returns null when the picker is cancelled. That null overwrites an earlier choice
    // and blocks step 3 again until a new photo is picked.
    val pickLicense = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        licenseUri = uri
    }
    val pickVehicle = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        vehicleUri = uri
    }

    // Guarded so it cannot move past the last step. The forward button calls it only on earlier
    // steps anyway.
    fun next() { if (step < STEPS - 1) step++ }
    // On the first step, "back" leaves the wizard through vm.goAuth() instead of changing the
    // index.
    fun back() { if (step > 0) step--; else vm.goAuth() }

    // Minimum input needed before the current step can be left. City, model and colour are not
    // required. The last step always passes, so only busy or submitted can disable submission
    // there.
    val canNext: Boolean = when (step) {
        // Length counts every character, including the prefilled prefix. For example, "+993" plus
        // five digits is 9 characters and passes.
        0 -> phone.length >= 9 && password.length >= 6
        1 -> name.trim().length >= 2
        2 -> plate.isNotBlank() && make.isNotBlank()
        3 -> licenseUri != null && vehicleUri != null
        else -> true
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 8.dp)
        ) {
            Text(
                "Регистрация водителя",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Шаг ${step + 1} из $STEPS · комиссия сервиса 0%",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            // Receives the current step, so the bar fills up to and including the visible step.
            StepBar(step)
        }

        Box(modifier = Modifier.weight(1f)) {
            // The content lambda switches on s, the target state, rather than on step. During a
            // transition the outgoing screen keeps showing its own step.
            AnimatedContent(targetState = step, label = "step") { s ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    when (s) {
                        0 -> {
                            StepHeader(Icons.Outlined.Lock, "Вход в приложение", "Этим номером и паролем вы будете входить")
                            Field("Телефон", phone, { phone = it }, keyboard = KeyboardType.Phone)
                            PasswordField(password) { password = it }
                        }
                        1 -> {
                            StepHeader(Icons.Outlined.Person, "О себе", "Пассажир увидит ваше имя")
                            Field("Имя и фамилия", name, { name = it })
                            Text("Город", modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), style = MaterialTheme.typography.labelLarge)
                            CityPicker(st.cities, cityId) { cityId = it }
                        }
                        2 -> {
                            StepHeader(Icons.Outlined.DirectionsCar, "Машина", "Пассажир узнает её по номеру и цвету")
                            val makes = st.makes
                            // Choosing a make clears the model, because the old model may not
                            // belong to the new make's list.
                            PickerField("Марка", make, makes.map { it.name }) {
                                make = it
                                model = ""
                            }
                            // Models come from the first make whose name equals the chosen text.
                            // An unknown or empty make gives an empty list.
                            val modelOptions = makes.firstOrNull { it.name == make }?.models ?: emptyList()
                            // Kept disabled until a make is chosen, so the model menu never opens
                            // with an unrelated list.
                            PickerField("Модель", model, modelOptions, enabled = make.isNotBlank()) {
                                model = it
                            }
                            PickerField("Цвет", color, CAR_COLORS) { color = it }
                            Field("Госномер", plate, { plate = it })
                        }
                        3 -> {
                            StepHeader(Icons.Outlined.Description, "Документы", "Нужны для проверки — их видит только администратор")
                            // Each card opens the chooser filtered to image MIME types. The result
                            // lands in its own URI state through its launcher.
                            DocPicker("Водительское удостоверение", licenseUri) { pickLicense.launch("image/*") }
                            Spacer(Modifier.height(10.dp))
                            DocPicker("Техпаспорт машины", vehicleUri) { pickVehicle.launch("image/*") }
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "Сфотографируйте документ целиком, чтобы данные читались.",
                                color = MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        else -> {
                            StepHeader(Icons.Outlined.Tune, "Какие заказы принимать", "Это можно изменить позже в профиле")
                            SwitchRow("Оплата балансом Lanvotia", "Иначе будут только заказы за наличные", acceptLanvotia) { acceptLanvotia = it }
                            SwitchRow("Межгородние поездки", "Дальние заказы между городами", acceptIntercity) { acceptIntercity = it }
                            // Rendered only inside the last step's branch, after
                            // submitRegistration has called setSubmitted.
                            if (submitted) {
                                Spacer(Modifier.height(16.dp))
                                Card(
                                    colors = CardDefaults.cardColors(
                                        containerColor = brand.copy(alpha = 0.12f)
                                    )
                                ) {
                                    Column(modifier = Modifier.padding(14.dp)) {
                                        Text(
                                            "Заявка отправлена на проверку",
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            "Администратор проверит документы обычно в течение пары часов. Вам придёт статус — приложение откроется автоматически.",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Shown below whichever step is visible. It is cleared on every forward press.
                    if (error != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(error!!, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }

        // Нижняя панель с «Назад» / «Далее»
        Surface(tonalElevation = 3.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedButton(
                    onClick = { back() },
                    modifier = Modifier.weight(1f).height(52.dp)
                ) { Text("Назад") }
                // Before the last step this only advances. On the last step it sets busy and
                // starts the submission in the composition's coroutine scope. Busy is cleared
                // again by submitRegistration through setBusy.
                Button(
                    onClick = {
                        error = null
                        if (step < STEPS - 1) next()
                        else {
                            busy = true
                            scope.launch {
                                submitRegistration(
                                    ctx = ctx,
                                    setErr = { error = it },
                                    setBusy = { busy = it },
                                    setSubmitted = { submitted = true },
                                    phone = phone,
                                    password = password,
                                    fullName = name,
                                    cityId = cityId,
                                    carMake = make,
                                    carModel = model,
                                    carColor = color,
                                    plate = plate,
                                    licenseUri = licenseUri,
                                    vehicleUri = vehicleUri,
                                    acceptsLanvotia = acceptLanvotia,
                                    acceptsIntercity = acceptIntercity,
                                    vm = vm
                                )
                            }
                        }
                    },
                    modifier = Modifier.weight(1.4f).height(52.dp),
                    enabled = canNext && !busy && !submitted
                ) { Text(if (step == STEPS - 1) "Отправить анкету" else "Далее") }
            }
        }
    }
}

/**
 * Draws one segment per step. Segment i is highlighted when i <= step. For example, at step 2 the
 * first three of five segments use the brand colour.
 */
@Composable
private fun StepBar(step: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(STEPS) { i ->
            Box(modifier = Modifier.weight(1f).height(4.dp)) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = MaterialTheme.shapes.small,
                    color = if (i <= step) brand else MaterialTheme.colorScheme.surfaceVariant
                ) {}
            }
        }
    }
}

/**
 * Row with a tinted circular icon on the left and a title over a muted subtitle on the right.
 */
@Composable
private fun StepHeader(icon: ImageVector, title: String, subtitle: String) {
    Row(
        modifier = Modifier.padding(bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(shape = CircleShape, color = brand.copy(alpha = 0.14f)) {
            Icon(icon, null, modifier = Modifier.padding(10.dp), tint = brand)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Card whose icon, tint, background and hint text change once a URI is present. Clicking it again
 * lets the user choose another file.
 */
@Composable
private fun DocPicker(label: String, uri: Uri?, onClick: () -> Unit) {
    val done = uri != null
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(
            containerColor = if (done) brand.copy(alpha = 0.08f) else Color.Transparent
        )
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (done) Icons.Filled.Check else Icons.Outlined.AddPhotoAlternate,
                null,
                tint = if (done) brand else MaterialTheme.colorScheme.outline
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(label, fontWeight = FontWeight.Medium)
                Text(
                    if (done) "Файл выбран — можно заменить" else "Нажмите, чтобы выбрать фото",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Read-only dropdown field. The value changes only through onPick, never through typing. When
 * enabled is false, both the field and the click layer over it are disabled.
 */
@Composable
private fun PickerField(
    label: String,
    value: String,
    options: List<String>,
    enabled: Boolean = true,
    onPick: (String) -> Unit
) {
    // Menu visibility belongs to each PickerField instance. It is reset by dismissal or by picking
    // an item.
    var open by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, null) },
            readOnly = true,
            enabled = enabled,
            shape = MaterialTheme.shapes.medium
        )
        // Прозрачный слой поверх поля только для чтения: открывает меню по клику.
        Box(modifier = Modifier.matchParentSize().clickable(enabled = enabled) { open = true })
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 360.dp)
        ) {
            // With no options, the menu still opens and shows a single blank item that only closes
            // it.
            if (options.isEmpty()) {
                DropdownMenuItem(
                    text = {},
                    onClick = { open = false }
                )
            }
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(opt) },
                    onClick = { onPick(opt); open = false }
                )
            }
        }
    }
}

/**
 * Single-line outlined text field with a chosen keyboard type. The wizard uses it for phone, name
 * and plate.
 */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
}

/**
 * Single-line field that masks its input and asks for a password keyboard.
 */
@Composable
fun PasswordField(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text("Пароль") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
}

/** Город по русскому названию; наружу отдаётся его id. */
@Composable
private fun CityPicker(cities: List<City>, cityId: String, onPick: (String) -> Unit) {
    // The label is the "ru" entry of the name map, or the city id when that entry is missing.
    fun title(c: City) = c.name["ru"] ?: c.id
    // The shown value is the title of the city matching cityId, or empty when none matches. A pick
    // is mapped back by title to the first city with that title, so cities with the same title
    // resolve to the first one.
    PickerField("Город работы", cities.firstOrNull { it.id == cityId }?.let(::title) ?: "", cities.map(::title)) { n ->
        cities.firstOrNull { title(it) == n }?.let { onPick(it.id) }
    }
}

/**
 * Отправка анкеты: регистрация, вход под новым номером, оба фото документов и настройки заказов.
 * Any failure reaches setErr and clears busy, so the driver can send again.
 */
private suspend fun submitRegistration(
    ctx: Context,
    setErr: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
    setSubmitted: () -> Unit,
    phone: String,
    password: String,
    fullName: String,
    cityId: String,
    carMake: String,
    carModel: String,
    carColor: String,
    plate: String,
    licenseUri: Uri?,
    vehicleUri: Uri?,
    acceptsLanvotia: Boolean,
    acceptsIntercity: Boolean,
    vm: DriverViewModel,
) {
    // Each step runs only after the previous one succeeds. An early failure reports its error,
    // clears busy and returns without calling the later endpoints.
    try {
        val reg = Repo.api.register(RegisterReq(phone, password, fullName, cityId, carMake, carModel, carColor, plate))
        // The error text is the body's error field, then Repo.errorText of the error body, then a
        // generic message, in that order.
        if (reg.body()?.ok != true) {
            setErr(reg.body()?.error ?: Repo.errorText(reg.errorBody()) ?: "Не удалось отправить анкету"); setBusy(false); return
        }
        // A response without a body makes login null, so the check below reports the generic login
        // message.
        val login = Repo.api.login(LoginReq(phone, password)).body()
        val token = login?.token
        val driver = login?.driver
        // Both the token and the driver must be present. The driver object is what vm.onLoggedIn
        // receives at the end.
        if (token == null || driver == null) { setErr(login?.error ?: "Не удалось войти"); setBusy(false); return }
        // The token is stored before the document uploads and the settings request, which follow
        // in this order.
        Repo.saveToken(token)
        uploadDoc(ctx, "license", licenseUri)
        uploadDoc(ctx, "vehicle", vehicleUri)
        // The response of this call is not inspected. Only an exception thrown here changes the
        // outcome, through the catch below.
        Repo.api.settings(SettingsReq(acceptsIntercity = acceptsIntercity, acceptsLanvotia = acceptsLanvotia))
        setSubmitted()
        setBusy(false)
        // Runs after submitted is set and busy is cleared.
        vm.onLoggedIn(driver)
    } catch (e: Exception) {
        // Every exception ends up here with the same connection message. Busy is cleared so the
        // button becomes usable again.
        setErr("Нет связи — попробуйте ещё раз"); setBusy(false)
    }
}

/** Заливает одно фото документа с указанным типом. */
private suspend fun uploadDoc(ctx: Context, kind: String, uri: Uri?) {
    // A null URI means nothing is uploaded for this kind.
    val u = uri ?: return
    // Exceptions thrown inside this block are caught here and do not reach submitRegistration. The
    // upload result is not returned.
    runCatching {
        // If the resolver cannot open a stream, the non-local return leaves uploadDoc without
        // uploading.
        val bytes = ctx.contentResolver.openInputStream(u)?.use { it.readBytes() } ?: return
        // Falls back to image/jpeg when the resolver reports no type. The file name is always
        // "<kind>.jpg", whatever the real type is.
        val mime = ctx.contentResolver.getType(u) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            "file", "$kind.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        // The document kind travels as a separate text/plain part next to the "file" part.
        val kindPart = kind.toRequestBody("text/plain".toMediaTypeOrNull())
        Repo.api.uploadDocument(kindPart, part)
    }
}
