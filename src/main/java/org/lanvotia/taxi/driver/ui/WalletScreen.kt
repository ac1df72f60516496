/*
 * Shows the driver's wallet in two forms. WalletCard is a compact card that loads the balance by
 * itself and opens the full view when tapped. WalletScreen is the full view: balance, earnings
 * breakdown, per-day totals, payout history and a payout request. Each calls Repo.api.wallet()
 * when it first enters composition and shows any missing figure as 0. Amounts are shown in whole
 * TMT, cut down by toInt(). A payout goes from the screen's button through PayoutDialog, whose
 * suspend onSend posts the request, reloads on success and sets a status line before the dialog
 * closes.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lanvotia.taxi.driver.data.Payout
import org.lanvotia.taxi.driver.data.PayoutReq
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.data.WalletResp
import org.lanvotia.taxi.driver.ui.theme.brand

/**
 * Shared by pending amounts, status messages and in-progress payouts; elsewhere by the offline
 * banner and documents still under review.
 */
val Warn = Color(0xFFF5A524)

/**
 * Its wallet state is separate from WalletScreen's. After a payout the card keeps its old figures
 * until it leaves composition and comes back.
 */
@Composable
fun WalletCard(onOpen: () -> Unit) {
    var resp by remember { mutableStateOf<WalletResp?>(null) }
    // runCatching turns any exception from the call into null. A network error therefore looks the
    // same as no data yet: every figure shows 0, no pending line appears, and there is no message.
    LaunchedEffect(Unit) { resp = runCatching { Repo.api.wallet() }.getOrNull() }
    val w = resp?.wallet
    Card(onClick = onOpen, shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.AccountBalanceWallet, null, tint = brand)
                Spacer(Modifier.width(8.dp))
                Text("Кошелёк", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Outlined.ChevronRight, null, tint = MaterialTheme.colorScheme.outline)
            }
            Spacer(Modifier.height(12.dp))
            Text("Доступно к выводу", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            // toInt() truncates, so an available balance of 57.9 shows as 57 TMT.
            Text("${(w?.available ?: 0.0).toInt()} TMT", style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold, color = brand)
            // Shown only for a pending amount above zero; a null or 0 value hides it.
            if ((w?.pending ?: 0.0) > 0) Text("Заявка на ${(w?.pending ?: 0.0).toInt()} TMT в обработке",
                color = Warn, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                MiniStat(Modifier.weight(1f), Icons.Outlined.Payments, "Наличными", w?.cash ?: 0.0)
                MiniStat(Modifier.weight(1f), Icons.Outlined.CreditCard, "Безналом", w?.cashless ?: 0.0)
            }
        }
    }
}

/**
 * msg is the one status line under the cards. Load errors and payout results both write to it, so
 * each new message replaces the last.
 */
@Composable
fun WalletScreen(onBack: () -> Unit) {
    var resp by remember { mutableStateOf<WalletResp?>(null) }
    var loading by remember { mutableStateOf(true) }
    var showPayout by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // A failed call keeps the last answer (none before the first, so figures show 0) and says so.
    // loading is cleared either way, so the loading text shows only until the first call
    // returns, and nothing retries.
    suspend fun reload() {
        runCatching { Repo.api.wallet() }.onSuccess { resp = it }.onFailure { msg = "Не удалось загрузить кошелёк — нет связи" }
        loading = false
    }
    // Key Unit runs the first load once, on entry. After that the wallet reloads only after a
    // payout request succeeds.
    LaunchedEffect(Unit) { reload() }

    val w = resp?.wallet
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Кошелёк") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) } },
        )
        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()),
        ) {
            // The loading text sits above the cards instead of replacing them, so zeros are
            // visible under it while the first call is in flight.
            if (loading) Text("Загрузка…", modifier = Modifier.padding(vertical = 20.dp),
                color = MaterialTheme.colorScheme.outline)

            // ── Баланс + кнопка вывода
            Card(shape = RoundedCornerShape(22.dp)) {
                Column(Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.AccountBalanceWallet, null, tint = brand)
                        Spacer(Modifier.width(8.dp))
                        Text("Доступно к выводу", style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("${(w?.available ?: 0.0).toInt()} TMT", style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold, color = brand)
                    if ((w?.pending ?: 0.0) > 0) Text("На обработке ${(w?.pending ?: 0.0).toInt()} TMT — после выплаты администратором",
                        color = Warn, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(14.dp))
                    // Enabled only when available reaches minPayout, falling back to 20.0. For
                    // example, with a minimum of 20, an available 19.9 shows as 19 and keeps the
                    // button disabled, while 20.0 enables it. With no answer yet, available counts
                    // as 0 and the button stays disabled.
                    Button(
                        onClick = { showPayout = true },
                        shape = RoundedCornerShape(16.dp),
                        enabled = (w?.available ?: 0.0) >= (resp?.minPayout ?: 20.0),
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(vertical = 14.dp),
                    ) { Text("Вывести деньги", fontWeight = FontWeight.SemiBold) }
                    // Uses the same 20.0 fallback as the button, so the hint matches the rule that
                    // enables it.
                    Text("Минимум ${(resp?.minPayout ?: 20.0).toInt()} TMT · обработка до 24 часов",
                        color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
            }

            Spacer(Modifier.height(12.dp))
            // ── Разбивка
            Card(shape = RoundedCornerShape(22.dp)) {
                Column(Modifier.padding(18.dp)) {
                    Text("Заработок", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    // gross is read as its own field and is not summed here, so the total row need
                    // not equal the sum of the rows above it.
                    Line(Icons.Outlined.Payments, "Наличными на руки", w?.cash ?: 0.0)
                    Line(Icons.Outlined.CreditCard, "Безналом через Lanvotia", w?.cashless ?: 0.0)
                    Line(Icons.Outlined.Done, "Уже выплачено", w?.paidOut ?: 0.0)
                    HorizontalDivider(Modifier.padding(vertical = 10.dp))
                    Line(Icons.Outlined.Summarize, "Всего заработано", w?.gross ?: 0.0, bold = true)
                    Text("${w?.trips ?: 0} поездок", color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall)
                }
            }

            // ── Заработок по дням
            val daily = resp?.daily ?: emptyList()
            // The whole section is left out when the list is empty or absent, so no empty card
            // appears.
            if (daily.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Card(shape = RoundedCornerShape(22.dp)) {
                    Column(Modifier.padding(18.dp)) {
                        Text("По дням", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        daily.forEach { d ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // The 64 dp fixed width keeps the trip counts lined up from row to
                                // row.
                                Text(shortDay(d.day), modifier = Modifier.width(64.dp), style = MaterialTheme.typography.bodyMedium)
                                Text("${d.trips} поездок", modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                                // cash and cashless are added before truncating. So 12.6 and 7.6
                                // show as 20, not the 19 that truncating each first would give.
                                Text("${(d.cash + d.cashless).toInt()} TMT", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }

            // ── История выплат
            val payouts = resp?.payouts ?: emptyList()
            if (payouts.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Card(shape = RoundedCornerShape(22.dp)) {
                    Column(Modifier.padding(18.dp)) {
                        Text("Выводы", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // Rows follow the order of the server's list; nothing is sorted here.
                        payouts.forEach { p -> PayoutRow(p) }
                    }
                }
            }

            // Appears below every card, in the warning colour for both errors and the success
            // text.
            msg?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Warn, style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // msg is cleared before the request so an old error does not stay up while it runs. On
    // success, reload() runs before the success text is set, so a failed reload's message is
    // overwritten. The dialog takes available, the minimum and note from the current answer when
    // it opens; note pre-fills the details field and is empty when absent.
    if (showPayout) PayoutDialog(
        available = w?.available ?: 0.0,
        min = resp?.minPayout ?: 20.0,
        note = resp?.payoutNote ?: "",
        onDismiss = { showPayout = false },
        onSend = { amount, method, details ->
            msg = null
            val r = runCatching { Repo.api.requestPayout(PayoutReq(amount, method, details)) }.getOrNull()
            if (r?.isSuccessful == true) { reload(); msg = "Заявка отправлена — деньги придут после проверки" }
            else msg = when (r?.code()) {
                // Only 409 and 400 get their own messages. Any other unsuccessful code lands in
                // else. So does a thrown exception, because getOrNull() then leaves r null.
                409 -> "Столько вывести нельзя — проверьте доступный остаток"
                400 -> "Сумма слишком маленькая"
                else -> "Не удалось отправить заявку — нет связи"
            }
            // Closed only now: closing the dialog ends its scope, which would cancel the calls above.
            showPayout = false
        },
    )
}

/**
 * Keeps its own editable copies of amount, method and details, filled once from the arguments on
 * first composition. Later changes to the arguments do not reset them. Confirm launches onSend in
 * this dialog's coroutine scope. Cancel and outside taps only call onDismiss and send nothing.
 */
@Composable
private fun PayoutDialog(
    available: Double, min: Double, note: String,
    onDismiss: () -> Unit, onSend: suspend (Double, String, String) -> Unit,
) {
    // Starts at the whole part of the available balance, so the default asks to withdraw
    // everything; 57.9 gives "57".
    var amount by remember { mutableStateOf(available.toInt().toString()) }
    var method by remember { mutableStateOf("cash") }
    var details by remember { mutableStateOf(note) }
    val scope = rememberCoroutineScope()
    // Confirm uses the same floor as the screen's button, and an empty field parses to 0, which
    // disables it. No upper bound is checked here; an amount above the balance comes back through
    // the 409 branch in WalletScreen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = (amount.toDoubleOrNull() ?: 0.0) >= min,
                onClick = { scope.launch { onSend(amount.toDoubleOrNull() ?: 0.0, method, details) } },
            ) { Text("Подать заявку") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Вывод средств") },
        text = {
            Column {
                Text("Доступно ${available.toInt()} TMT, минимум ${min.toInt()} TMT",
                    color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                // Characters that are not digits are dropped as they are typed, so the field holds
                // only a whole number or nothing. Pasting "12.5" yields "125".
                OutlinedTextField(value = amount, onValueChange = { v -> amount = v.filter { it.isDigit() } },
                    label = { Text("Сумма, TMT") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                Text("Как получить", color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The keys "cash" and "bank" are what the request sends as the method; the
                    // Russian labels are for display only.
                    for ((k, v) in listOf("cash" to "Наличными", "bank" to "На карту")) {
                        FilterChip(selected = method == k, onClick = { method = k },
                            label = { Text(v) })
                    }
                }
                Spacer(Modifier.height(10.dp))
                // details is free text for both methods. Only the label changes with the method,
                // and switching keeps what was typed.
                OutlinedTextField(value = details, onValueChange = { details = it },
                    label = {
                        Text(if (method == "bank") "Номер карты" else "Комментарий")
                    }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        },
    )
}

/**
 * WalletCard places these in pairs. The caller's modifier carries weight(1f), so both tiles share
 * the row equally.
 */
@Composable
private fun MiniStat(modifier: Modifier, icon: ImageVector, label: String, value: Double) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp)) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(6.dp))
            // Truncated like every other amount in this file.
            Text("${value.toInt()} TMT", fontWeight = FontWeight.Bold)
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The bold flag changes both the font weight and the text style, and is set only for the total
 * row.
 */
@Composable
private fun Line(icon: ImageVector, label: String, value: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(19.dp), tint = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The default rows use bodyLarge with SemiBold; the bold total uses titleMedium with Bold.
        Text("${value.toInt()} TMT", fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            style = if (bold) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun PayoutRow(p: Payout) {
    // Any status other than "paid" or "rejected", unknown values included, falls to "in progress"
    // with the warning colour.
    val (status, tint) = when (p.status) {
        "paid" -> "выплачено" to brand
        "rejected" -> "отклонено" to Danger
        else -> "в обработке" to Warn
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${p.amount.toInt()} TMT", fontWeight = FontWeight.SemiBold)
            // createdAt is cut to its first ten characters before shortDay sees it. Any method
            // other than "bank" is labelled as cash.
            Text("${shortDay(p.createdAt.take(10))} · ${if (p.method == "bank") "на карту" else "наличными"}",
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
        Text(status, color = tint, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Builds the label from fixed character positions: characters 8–9, a dot, then 5–6. A value shaped
 * yyyy-mm-dd becomes dd.mm. Input shorter than ten characters, including an empty string, is
 * returned unchanged. The characters themselves are not checked, so any longer string is sliced
 * the same way.
 */
private fun shortDay(iso: String): String =
    if (iso.length >= 10) "${iso.substring(8, 10)}.${iso.substring(5, 7)}" else iso
