/*
 * Shows a newly offered trip full-screen with a countdown to its expiry, the fare, the payment
 * method, the distance to pickup, the route and the rider's comment. The driver accepts by sliding
 * or declines with a button. Countdown and arming state are remembered per offer.id, so a new
 * offer resets both. The remaining time is re-read from the offer's deadline every second instead
 * of being decremented. That keeps the bar and label on the wall clock even if the delays drift.
 * Both actions wait 600 ms after an offer appears and stay disabled while isBusy is true.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import org.lanvotia.taxi.driver.data.TripOrder
import org.lanvotia.taxi.driver.ui.theme.brand

/**
 * Экран поступившего заказа.
 *  • сверху — обратный отсчёт с анимацией полосы (brand, а при отсчёте до 5с — красный danger);
 *  • в центре — крупная сумма, плашка способа оплаты, чип расстояния до подачи, маршрут;
 *  • снизу — слайдер-подтверждение «Провести → Принять», а «Отклонить» — кнопка под ним.
 */
@Composable
fun IncomingOrderScreen(
    offer: TripOrder,
    isBusy: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Начальное число секунд до серверного дедлайна показа.
    val totalSeconds = remember(offer.id) { secondsLeft(offer.expiresAt).coerceAtLeast(1) }
    // left may start at 0, but totalSeconds is forced to at least 1 so the division below never
    // divides by zero. If expiresAt is null or unparsable, left is 0 and the bar shows empty.
    val left = remember(offer.id) { mutableIntStateOf(secondsLeft(offer.expiresAt)) }
    // The loop stops once secondsLeft returns 0, and it never runs if the offer is already
    // expired. Example: a deadline 20 s ahead gives totalSeconds 20, and after 5 s left is 15.
    LaunchedEffect(offer.id) {
        while (left.intValue > 0) {
            delay(1000)
            left.intValue = secondsLeft(offer.expiresAt)
        }
    }
    // The fraction of the first reading still remaining; with 15 of 20 seconds left the bar
    // animates toward 0.75.
    val progress by animateFloatAsState(
        targetValue = left.intValue.toFloat() / totalSeconds,
        label = "left",
    )
    // At five seconds or fewer, including zero, the bar turns to the Danger color.
    val accentColor = if (left.intValue <= 5) Danger else brand
    // Защита от случайного касания: действия доступны только после короткой паузы.
    val armed = remember(offer.id) { mutableStateOf(false) }
    // The 600 ms guard restarts for each offer id, so a tap meant for the previous screen cannot
    // act on a new offer.
    LaunchedEffect(offer.id) { delay(600); armed.value = true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // Полоса обратного отсчёта.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = accentColor,
        )

        // ВЕРХНЯЯ ЧАСТЬ: сумма + оплата + маршрут (тянется, содержимое по центру).
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "Новый заказ",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // For metered trips the label replaces the price. Otherwise toInt truncates the
                // price, so 25.9 is shown as 25.
                Text(
                    if (offer.metered) "По счётчику" else "${offer.price.toInt()}",
                    style = MaterialTheme.typography.displayMedium,
                    fontWeight = FontWeight.Bold,
                    color = brand,
                )
                if (!offer.metered) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "TMT",
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = brand,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))

            PaymentBanner(offer.paymentMethod)

            // The chip appears only when the pickup distance is known.
            offer.toPickupM?.let { meters ->
                Spacer(Modifier.height(10.dp))
                // Meters are shown as kilometres with one decimal, so 2300 becomes 2.3.
                // String.format uses the default locale, so the separator may be a comma.
                Chip(Icons.Outlined.NearMe, "${"%.1f".format(meters / 1000.0)} км до вас")
            }

            Spacer(Modifier.height(24.dp))

            RoutePoint(brand, offer.pickup.address ?: "Точка подачи", "Подача")
            Box(Modifier.padding(start = 11.dp)) {
                Box(Modifier.width(2.dp).height(26.dp).background(MaterialTheme.colorScheme.outlineVariant))
            }
            // A metered trip ignores any dropoff. Otherwise a missing dropoff or a missing address
            // falls back to the generic label.
            RoutePoint(
                Danger,
                if (offer.metered) "Без адреса — считает счётчик" else offer.dropoff?.address ?: "Назначение",
                "Назначение",
            )
            if (!offer.metered) {
                Spacer(Modifier.height(18.dp))
                // Integer division truncates minutes, so 150 s is shown as "примерно 2 мин".
                Text(
                    "${"%.1f".format(offer.distanceM / 1000.0)} км · примерно ${offer.durationS / 60} мин",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Null or whitespace-only comments produce no card.
            offer.comment?.takeIf { it.isNotBlank() }?.let { comment ->
                Spacer(Modifier.height(14.dp))
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.ChatBubbleOutline,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.outline,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(comment, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // НИЖНЯЯ ЧАСТЬ: слайдер подтверждения,
        // под ним кнопка отклонения.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(20.dp),
        ) {
            // The seconds counter is dropped from the label once the countdown reaches zero.
            SlideToConfirm(
                label = if (left.intValue > 0) "Проведите, чтобы принять · ${left.intValue}" else "Проведите, чтобы принять",
                color = brand,
                enabled = armed.value && !isBusy,
                onConfirm = onAccept,
            )
            Spacer(Modifier.height(10.dp))
            // Uses the same enabled rule as the slider, so both actions unlock and lock together.
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = armed.value && !isBusy,
                shape = RoundedCornerShape(18.dp),
            ) { Text("Отклонить", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Lays out one route stop: a colored dot, a small caption, and the address below it, limited to
 * two lines.
 */
@Composable
fun RoutePoint(dotColor: Color, address: String, label: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The top padding applies inside the 12 dp size, so the dot is drawn smaller and shifted
        // down toward the first text line.
        Icon(
            Icons.Filled.Circle,
            contentDescription = null,
            tint = dotColor,
            modifier = Modifier.size(12.dp).padding(top = 5.dp),
        )
        Spacer(Modifier.width(14.dp))
        Column {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            Text(address, style = MaterialTheme.typography.titleMedium, maxLines = 2)
        }
    }
}

/**
 * Draws a pill-shaped surface holding a small outlined icon and a label.
 */
@Composable
private fun Chip(icon: ImageVector, text: String) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = CircleShape,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.outline, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Returns the whole seconds from now until an ISO-8601 instant, such as one ending in Z, that
 * Instant.parse accepts. The result is clamped at 0.
 */
private fun secondsLeft(iso: String?): Int {
    // A missing deadline is treated as already expired.
    if (iso == null) return 0
    // A parse failure yields 0 instead of throwing. Subtracting epoch seconds truncates fractions,
    // so a deadline 12.8 s ahead can read as 12 or 13 depending on the current sub-second.
    return runCatching {
        (Instant.parse(iso).epochSecond - Instant.now().epochSecond).coerceAtLeast(0).toInt()
    }.getOrDefault(0)
}
