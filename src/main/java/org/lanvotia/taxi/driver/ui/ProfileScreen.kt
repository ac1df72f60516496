/*
 * Renders a taxi driver's profile and trip history with Jetpack Compose. The profile reads
 * DriverViewModel state and loads a trip summary once through Repo.api.trips(). Every switch and
 * the logout button only call view model methods, so what they show changes once the view model
 * publishes new state. The history screen loads the same trip list on its own and filters it by
 * payment method in memory. While a local flag is set, it hands the whole screen to WalletScreen.
 * Small composables draw the avatar, amounts, trip rows and setting rows.
 */
package org.lanvotia.taxi.driver.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.data.TripHistoryItem
import org.lanvotia.taxi.driver.data.TripsResp
import org.lanvotia.taxi.driver.ui.theme.brand

@Composable
fun ProfileScreen(vm: DriverViewModel) {
    val st by vm.state.collectAsState()
    val d = st.driver
    var trips by remember { mutableStateOf<TripsResp?>(null) }
    // LaunchedEffect(Unit) runs once while the screen stays in composition. runCatching turns any
    // failure of trips() into a null summary, and the earnings card then uses its fallbacks.
    LaunchedEffect(Unit) { trips = runCatching { Repo.api.trips() }.getOrNull() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Card(shape = MaterialTheme.shapes.extraLarge) {
            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, color = brand.copy(alpha = .15f)) {
                    ProfileAvatar(d?.avatarUrl)
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(d?.name ?: "Водитель", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(d?.phone ?: "", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    // listOfNotNull drops missing car fields, so a null color with make "X" and
                    // model "Y" gives "X Y". If every field is null, the string is empty and the
                    // car line is skipped.
                    val car = listOfNotNull(d?.car?.color, d?.car?.make, d?.car?.model).joinToString(" ")
                    if (car.isNotBlank()) Text("$car · ${d?.car?.plate ?: ""}", style = MaterialTheme.typography.bodySmall)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The rating is printed as it comes, and a dash stands in when no driver is
                    // loaded.
                    Text("★ ${d?.rating ?: "—"}", color = brand, style = MaterialTheme.typography.titleMedium)
                    Text("${d?.tripsTotal ?: 0} поездок", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Заработок — доход водителя (полная сумма проезда, системной комиссии 0%).
        val s = trips?.summary
        Card(shape = MaterialTheme.shapes.extraLarge) {
            Column(Modifier.padding(18.dp)) {
                SectionTitle("Заработок")
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Only Today has a second source: it falls back to st.today.earnings when the
                    // summary has not loaded. Week and total fall back to 0.0.
                    Money("Сегодня", s?.today ?: st.today.earnings)
                    Money("Неделя", s?.week ?: 0.0)
                    Money("Всего", s?.total ?: 0.0)
                }
                Spacer(Modifier.height(6.dp))
                Text("Комиссия сервиса 0% — вся сумма ваша.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(14.dp))

        // Классы заказов: какие тарифы берёт (свой класс + низшие)
        if (st.classes.isNotEmpty()) {
            Card(shape = MaterialTheme.shapes.extraLarge) {
                Column(Modifier.padding(18.dp)) {
                    SectionTitle("Классы заказов")
                    // The driver's own class is found by matching tariffClass against class ids.
                    // Only the "ru" entry of the name map is read, and a missing class or name
                    // shows placeholder text.
                    val own = st.classes.firstOrNull { it.id == d?.tariffClass }
                    Text("Ваша машина — ${own?.name?.get("ru") ?: "не задана"}. Можно брать свой класс и все, что ниже.",
                        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    val allowed = st.allowedTariffs
                    val accepted = d?.acceptedTariffs ?: emptyList()
                    // A row is drawn only for classes whose id is in allowedTariffs, in the order
                    // of st.classes. The accepted list is empty when no driver is loaded.
                    st.classes.filter { it.id in allowed }.forEach { cls ->
                        val on = cls.id in accepted
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(cls.name["ru"] ?: cls.id, modifier = Modifier.weight(1f))
                            // Switching on adds the id to the current accepted list, and switching
                            // off removes it. Adding cannot duplicate, because the switch was off
                            // only when the id was absent. When the result would be empty, nothing
                            // is sent: with accepted ["a"], turning "a" off gives an empty list,
                            // so the last class cannot be switched off and the switch stays on.
                            Switch(checked = on, onCheckedChange = { want ->
                                val next = if (want) accepted + cls.id else accepted - cls.id
                                if (next.isNotEmpty()) vm.updateSettings(acceptedTariffs = next)
                            })
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Какие заказы принимать
        Card(shape = MaterialTheme.shapes.extraLarge) {
            Column(Modifier.padding(18.dp)) {
                SectionTitle("Какие заказы принимать")
                // The Lanvotia switch is on only when paymentMethods contains "lanvotia". With no driver
                // loaded, it shows off.
                val lanvotiaOn = d?.paymentMethods?.contains("lanvotia") == true
                SwitchRow("Оплата балансом Lanvotia", "Выключите, если берёте только наличные", lanvotiaOn) { vm.updateSettings(lanvotia = it) }
                val interOn = d?.acceptsIntercity == true
                SwitchRow("Межгородние поездки", "Дальние заказы между городами", interOn) { vm.updateSettings(intercity = it) }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Logout is left entirely to the view model, and this screen keeps no state of its own for
        // it.
        OutlinedButton(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
            LogoutLabel()
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun HistoryScreen() {
    var showWallet by remember { mutableStateOf(false) }
    // The early return skips the remember calls below. When the wallet is closed, those values are
    // created again, so the trips are fetched anew and the filter goes back to "all".
    if (showWallet) { WalletScreen(onBack = { showWallet = false }); return }

    var data by remember { mutableStateOf<TripsResp?>(null) }
    var filter by remember { mutableStateOf("all") }
    var loading by remember { mutableStateOf(true) }
    // loading is cleared after the fetch whether it succeeded or not. On failure, data stays null
    // and the screen shows the no-trips text.
    LaunchedEffect(Unit) { data = runCatching { Repo.api.trips() }.getOrNull(); loading = false }
    val all = data?.trips ?: emptyList()
    // Any other filter value shows every trip. Methods other than cash and lanvotia appear only under
    // "all".
    val filtered = when (filter) { "cash" -> all.filter { it.method == "cash" }; "lanvotia" -> all.filter { it.method == "lanvotia" }; else -> all }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        WalletCard(onOpen = { showWallet = true })
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("all" to "Все", "cash" to "Наличные", "lanvotia" to "Безнал").forEach { (k, lbl) ->
                FilterChip(selected = filter == k, onClick = { filter = k }, label = { Text(lbl) })
            }
        }
        Spacer(Modifier.height(12.dp))
        // toInt truncates the sum, so amounts 12.5 and 7.9 give 20.4, shown as 20.
        val sum = filtered.sumOf { it.amount }
        Text("${filtered.size} поездок · ${sum.toInt()} TMT", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // The loading or empty text appears above the LazyColumn, which is still emitted with zero
        // items.
        if (loading) Text("Загрузка…", color = MaterialTheme.colorScheme.outline)
        else if (filtered.isEmpty()) Text("Поездок пока нет", color = MaterialTheme.colorScheme.outline)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(filtered.size) { i -> HistoryItem(filtered[i]) }
        }
    }
}

@Composable
private fun Money(label: String, value: Double) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toInt().toString(), color = brand, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun TripPoint(color: Color, text: String) {
    Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(text, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

/** Одна поездка в истории: сумма, оплата, дата, пробег и откуда-куда. */
@Composable
fun HistoryItem(t: TripHistoryItem) {
    Card(shape = RoundedCornerShape(18.dp)) {
        // The second text line shows distanceM divided by 1000 with one decimal, so 12345 becomes
        // 12.3. String.format uses the default locale, so the decimal separator can be a comma.
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${t.amount.toInt()} TMT", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                PaymentChip(t.method)
            }
            // "2026-12-16T10:05:00Z" is shown as "2026-12-16 10:05".
            Text("${t.at.take(16).replace('T', ' ')} · ${"%.1f".format(t.distanceM / 1000.0)} км",
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            // Each endpoint row is drawn only when its address is present. The origin uses the
            // brand color and the destination uses Danger.
            t.from?.let { TripPoint(brand, it) }
            t.to?.let { TripPoint(Danger, it) }
        }
    }
}

/** Фото водителя по адресу, пока его нет — значок человека. */
@Composable
fun ProfileAvatar(url: String?) {
    // remember(url) resets the image to null whenever the url changes, so the person icon shows
    // until the new download finishes. LaunchedEffect(url) cancels any load still running for the
    // old url.
    var img by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        // A null url leaves the icon in place. The download and decode run on the IO dispatcher. A
        // bad URL, a network error or undecodable data (decodeStream returns null) all leave img
        // null.
        if (url != null) img = withContext(Dispatchers.IO) {
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        }
    }
    val m = Modifier.size(56.dp).clip(CircleShape)
    // Both branches share one 56dp circle-clipped modifier. The photo is cropped to fill it, and
    // the icon is inset by 14dp padding.
    img?.let { Image(it, null, m, contentScale = ContentScale.Crop) }
        ?: Icon(Icons.Outlined.Person, null, m.padding(14.dp), tint = brand)
}

@Composable
fun SectionTitle(text: String) {
    // Gives every section card the same heading style and the same 10dp gap below.
    Text(text, Modifier.padding(bottom = 10.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * Keeps no state of its own: the switch shows the caller's checked value and moves only when the
 * caller supplies a new one. onChange only forwards the requested value.
 */
@Composable
fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Emits an icon, a spacer and text with no layout of their own, so they take the caller's content
 * scope: here the OutlinedButton's row.
 */
@Composable
fun LogoutLabel() {
    Icon(Icons.AutoMirrored.Outlined.Logout, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Выйти из аккаунта")
}
