/*
 * Shows the trip screen for one order: a map with the route on top and a bottom sheet with status,
 * price or meter, waiting, addresses, passenger and a single action. It reads the view model's
 * state for routes, meter, busy and offline flags, and reads the driver's position separately from
 * LiveState.lastLoc. The order's status decides the route styling, the headline and the action.
 * The actions advance the trip in the order "arrived", then "start", then "complete", each through
 * vm.tripAction. Every action is disabled while ui.busy is set.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lanvotia.taxi.driver.data.TripOrder
import org.lanvotia.taxi.driver.location.LiveState
import org.lanvotia.taxi.driver.ui.theme.brand

/**
 * Экран поездки: карта с маршрутом, адреса, пассажир, оплата, цена или счётчик,
 * ожидание и одно действие на каждый этап (на месте → начать → завершить).
 */
@Composable
fun ActiveTripScreen(vm: DriverViewModel, order: TripOrder) {
    val ui by vm.state.collectAsState()
    // The position comes from the shared LiveState flow, not from the view model's state, so it
    // updates the map independently of trip changes.
    val loc by LiveState.lastLoc.collectAsState()
    // Only "in_progress" counts as driving; "arrived" and any other status are treated as before
    // the start.
    val driving = order.status == "in_progress"

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The leg being driven is solid; before the start the passenger's route shows dashed.
            OsmMap(
                Modifier.fillMaxSize(), loc, order.pickup, order.dropoff,
                solidRoute = if (driving) ui.tripGeometry else ui.toPickupGeometry,
                dashedRoute = if (driving) null else ui.tripGeometry,
            )
            // The banner overlays the top of the map and shows how many actions are still pending.
            // The status-bar padding keeps it below the system bar.
            if (ui.offline) Box(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp)) {
                OfflineBanner(ui.pendingCount)
            }
        }
        Surface(shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp), shadowElevation = 8.dp) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any status other than "in_progress" or "arrived" falls to the headline for
                    // driving to the passenger.
                    Text(
                        when (order.status) { "in_progress" -> "В пути"; "arrived" -> "Ждём пассажира"; else -> "Едем к пассажиру" },
                        Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    )
                    PaymentChip(order.paymentMethod)
                }
                // The price line below drops fractions with toInt, so 34.9 shows as "34 TMT". The
                // meter formats kilometres with one decimal in the default locale, so 12345 m
                // shows as 12.3 km.
                Spacer(Modifier.height(8.dp))
                // A metered order shows the live meter: distance and the fare so far.
                Text(
                    if (order.metered) "${"%.1f".format(ui.meters / 1000.0)} км · ${ui.localPrice.toInt()} TMT"
                    else "${order.price.toInt()} TMT",
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = brand,
                )
                // Seconds are split into minutes and zero-padded seconds, so 125 s reads "2:05".
                // The free time is shown in whole minutes, rounded down, so 150 s reads 2.
                order.waiting?.let { w ->
                    Text(
                        "Ожидание ${w.seconds / 60}:${"%02d".format(w.seconds % 60)} · бесплатно ${w.freeSec / 60} мин · ${w.fee.toInt()} TMT",
                        color = Color(0xFF9A6300), style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // This line is shown only for a positive fee, and the fee is truncated, so a fee
                // of 0.5 still shows as "0 TMT".
                if (order.waitingFee > 0) Text("Платное ожидание ${order.waitingFee.toInt()} TMT",
                    color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                RoutePoint(brand, order.pickup.address ?: "Точка подачи", "Подача")
                Spacer(Modifier.height(8.dp))
                // For a metered order, any dropoff address is ignored. Otherwise a null dropoff or
                // a null address falls back to a generic label.
                RoutePoint(
                    Danger,
                    if (order.metered) "Без адреса — считает счётчик" else order.dropoff?.address ?: "Назначение",
                    "Назначение",
                )
                order.passenger?.let { p ->
                    Spacer(Modifier.height(8.dp))
                    // A blank name is dropped, leaving only the phone. If both are missing, the
                    // text is empty.
                    Text(listOfNotNull(p.name.ifBlank { null }, p.phone).joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(16.dp))
                // Only completion needs a full slide; arriving and starting are plain taps.
                when (order.status) {
                    "in_progress" -> SlideToConfirm(
                        label = "Проведите, чтобы завершить",
                        color = brand,
                        enabled = !ui.busy,
                        onConfirm = { vm.tripAction("complete") },
                    )
                    "arrived" -> Button(
                        onClick = { vm.tripAction("start") }, enabled = !ui.busy,
                        modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(18.dp),
                    ) { Text("Начать поездку", style = MaterialTheme.typography.titleMedium) }
                    else -> Button(
                        onClick = { vm.tripAction("arrived") }, enabled = !ui.busy,
                        modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(18.dp),
                    ) { Text("Я на месте", style = MaterialTheme.typography.titleMedium) }
                }
            }
        }
    }
}
