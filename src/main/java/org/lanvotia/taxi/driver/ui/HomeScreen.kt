/*
 * Renders the driver's home screen in Compose from two flows: the view model's UI state and the
 * shared last known location in LiveState. A full-screen Box layers the map, a top status panel,
 * an optional error snackbar and a bottom online toggle. The screen holds no state of its own.
 * User actions go back to the view model through clearError and toggleOnline, and the view model's
 * next state emission redraws the screen.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lanvotia.taxi.driver.location.LiveState
import org.lanvotia.taxi.driver.ui.theme.brand

/**
 * Danger colors the go-offline button so it stands apart from the brand-colored go-online state;
 * the other screens use it for what is rejected, ending or running out.
 */
val Danger = Color(0xFFE5484D)

/** Home screen: map with the driver's position, a compact panel on top,
 *  an error snackbar and a large online/offline button at the bottom.
 */
@Composable
fun OrdersScreen(vm: DriverViewModel) {
    // collectAsState recomposes the screen on each emission. The location comes from LiveState
    // rather than the view model, so map updates do not pass through vm.state.
    val uiState by vm.state.collectAsState()
    val loc by LiveState.lastLoc.collectAsState()

    // Box draws children in declaration order, so the map sits underneath and the panel, snackbar
    // and toggle are drawn over it.
    Box(Modifier.fillMaxSize()) {
        OsmMap(modifier = Modifier.fillMaxSize(), loc = loc)

        // Top panel: driver name, today's stats and online status.
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(12.dp),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the generic "Водитель" label while state has no driver.
                        Text(
                            uiState.driver?.name ?: "Водитель",
                            fontWeight = FontWeight.SemiBold,
                        )
                        // toInt drops any fractional part of the earnings, so 127.9 shows as 127
                        // TMT.
                        Text(
                            "Сегодня ${uiState.today.earnings.toInt()} TMT · ${uiState.today.trips} поездок",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    // The online pill reflects the driver's line status, which is separate from
                    // the offline flag checked below.
                    StatusDot(uiState.online)
                }
                // The offline flag is independent of online, so the no-connection banner can
                // appear whether or not the driver is on the line.
                if (uiState.offline) {
                    Spacer(Modifier.height(8.dp))
                    OfflineBanner(uiState.pendingCount)
                }
            }
        }

        // The snackbar exists only while error is non-null. Its top padding of 110dp places it
        // below the status panel. "Ок" asks the view model to clear the error, which removes the
        // snackbar.
        uiState.error?.let { err ->
            Snackbar(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = 110.dp, end = 12.dp),
                action = { TextButton(onClick = { vm.clearError() }) { Text("Ок") } },
            ) { Text(err) }
        }

        // Bottom: large online/offline toggle.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(12.dp),
        ) {
            // The lambda negates the online value read at this recomposition, so each press
            // requests the opposite of the state currently shown.
            OnlineToggle(
                online = uiState.online,
                busy = uiState.busy,
                onToggle = { vm.toggleOnline(!uiState.online) },
            )
        }
    }
}

@Composable
private fun StatusDot(online: Boolean) {
    // A 99dp corner radius is larger than half the pill's height, which rounds the ends fully.
    Surface(
        shape = RoundedCornerShape(99.dp),
        color = if (online) brand.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            if (online) "На линии" else "Не на линии",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (online) brand else MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun OfflineBanner(pending: Int) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Warn.copy(alpha = 0.16f),
    ) {
        // A pending count of 3 reads "3 действий отправим позже". A count of zero or less shows
        // the meter-still-running message instead.
        Text(
            if (pending > 0)
                "Нет связи · $pending действий отправим позже"
            else
                "Нет связи · счётчик работает",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color(0xFF9A6300),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun OnlineToggle(online: Boolean, busy: Boolean, onToggle: () -> Unit) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (online) "Ждём заказы поблизости" else "Вы не на линии",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (online) "Заказ придёт сюда — можно свернуть приложение"
                else "Выйдите на линию, чтобы принимать заказы",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.height(14.dp))
            // The button is disabled while busy, so a second toggle cannot be sent before the
            // first resolves. It is Danger-colored while online to mark going offline.
            Button(
                onClick = onToggle,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (online) Danger else brand,
                ),
            ) {
                Text(
                    when {
                        // Busy is tested first, so the ellipsis replaces either label while a
                        // request is in flight.
                        busy -> "…"
                        online -> "Уйти с линии"
                        else -> "Выйти на линию"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
