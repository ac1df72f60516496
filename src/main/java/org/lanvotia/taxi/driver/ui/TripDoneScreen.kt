/*
 * Renders the end-of-trip summary from a TripDone value plus today's totals, and reports the close
 * tap through onClose. TripDoneScreen stacks a check badge, the animated fare, a card of rows
 * built by DoneRow, today's totals and a full-width button. Which card rows appear depends on
 * done's payment method, waiting fee, distance and synced flag. Every amount is shown in whole TMT
 * by truncating with toInt.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lanvotia.taxi.driver.ui.theme.brand

// Экран «Поездка завершена» — крупно сумма (+ ожидание отдельной строкой),
// статус оплаты (наличными/безнал), сколько заработано сегодня.
@Composable
fun TripDoneScreen(done: TripDone, todayEarned: Double, todayTrips: Int, onClose: () -> Unit) {
    // shown starts false and becomes true once composed, so the fare's scale animates from 0.86 up
    // to 1 on entry.
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once each time the screen enters composition, not on
    // recomposition; remember keeps shown true afterwards.
    LaunchedEffect(Unit) { shown = true }
    // The scale eases between the two targets instead of jumping; the label only names the
    // animation for tooling.
    val scale by animateFloatAsState(if (shown) 1f else 0.86f, label = "sum")
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .statusBarsPadding().navigationBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Paired with the weighted spacer above the button, this splits spare height evenly,
        // centring the content and pushing the button to the bottom.
        Spacer(Modifier.weight(1f))
        Surface(shape = CircleShape, color = brand.copy(alpha = 0.14f)) {
            Icon(Icons.Outlined.Check, null, Modifier.padding(18.dp).size(44.dp), tint = brand)
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Поездка завершена", color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        // Bottom alignment sets the small currency text beside the base of the large number; its
        // bottom padding lifts it slightly.
        Row(Modifier.scale(scale), verticalAlignment = Alignment.Bottom) {
            // toInt truncates toward zero, so 123.99 shows as 123, not 124.
            Text(
                done.earned.toInt().toString(), color = brand, fontSize = 84.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "TMT", color = brand, style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 8.dp, bottom = 14.dp)
            )
        }
        Spacer(Modifier.height(22.dp))
        Surface(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ) {
            Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.Start) {
                // Any method other than exactly "cash", including other letter case, falls into
                // the cashless row; both rows show the same earned amount.
                if (done.method == "cash") DoneRow(
                    Icons.Outlined.Payments, "Наличными от пассажира",
                    "${done.earned.toInt()} TMT"
                )
                else DoneRow(
                    Icons.Outlined.AccountBalanceWallet, "Безнал · придёт на счёт",
                    "${done.earned.toInt()} TMT"
                )
                // Shown only for a positive fee; the label presents it as part of the total above,
                // and no sum is recomputed here.
                if (done.waitingFee > 0) {
                    Spacer(Modifier.height(12.dp)); DoneRow(
                    Icons.Outlined.HourglassBottom, "В том числе ожидание",
                    "${done.waitingFee.toInt()} TMT"
                )
                }
                // Metres are converted to kilometres with one decimal, e.g. 12345 becomes 12.3;
                // String.format uses the default locale, so the separator may be a comma.
                if (done.distanceM > 0) {
                    Spacer(Modifier.height(12.dp)); DoneRow(
                    Icons.Outlined.Route, "Пробег",
                    String.format("%.1f", done.distanceM / 1000.0) + " км"
                )
                }
                // The empty value makes DoneRow drop the right-hand text, leaving only the icon
                // and label.
                if (!done.synced) {
                    Spacer(Modifier.height(12.dp)); DoneRow(
                    Icons.Outlined.CloudOff, "Нет связи — отправим позже", ""
                )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // todayEarned is truncated like the fare; the trip count is printed as is, next to a fixed
        // word form.
        Text(
            "Сегодня: ${todayEarned.toInt()} TMT · $todayTrips поездок",
            color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.weight(1f))
        // Each tap calls onClose directly; nothing here blocks repeated taps.
        Button(
            onClick = onClose, modifier = Modifier.fillMaxWidth().height(60.dp),
            shape = RoundedCornerShape(18.dp)
        ) {
            Text("Готово", style = MaterialTheme.typography.titleMedium)
        }
    }
}

// Строка сводки: иконка, подпись и (если не пусто) значение справа.
@Composable
private fun DoneRow(icon: ImageVector, label: String, value: String) {
    // Centring vertically keeps the 20dp icon level with the single-line text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon, null,
            Modifier.size(20.dp), tint = MaterialTheme.colorScheme.outline
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all leftover width, which pushes the value to the right edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Skipping an empty value keeps the row free of a blank trailing text.
        if (value.isNotEmpty()) Text(value, fontWeight = FontWeight.SemiBold)
    }
}
