/*
 * Shows the driver a ride's payment type in two sizes: a full-width banner and a compact chip.
 * Both composables turn the method string into cash or card with the same test and then pick the
 * shared orange or blue accent, so for the same input they always agree. They hold no state, and
 * what they show depends only on the method string and the theme.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Цвета типа оплаты «Наличные ↔ Безнал» для приложения водителя.
private val CashColor = Color(0xFFF5A524)
/**
 * Both composables use these colors for the accent and, with reduced alpha, for the background
 * tint, so changing one recolors banner and chip together.
 */
private val CardColor = Color(0xFF3B82F6)

/**
 * Большой баннер с типом оплаты для водителя.
 */
@Composable
fun PaymentBanner(method: String, modifier: Modifier = Modifier) {
    // Only the exact lowercase string "cash" counts as cash; any other value, such as an empty
    // string, "Cash" or an unknown method, gets the card styling and text.
    val isCash = method == "cash"
    val color = if (isCash) CashColor else CardColor
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = color.copy(alpha = 0.16f),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon sits on a solid tile of the accent color, so it is tinted white; its
            // description is null because the text beside it carries the meaning.
            Surface(shape = RoundedCornerShape(12.dp), color = color) {
                Icon(
                    if (isCash) Icons.Outlined.Payments else Icons.Outlined.AccountBalanceWallet,
                    contentDescription = null,
                    modifier = Modifier.padding(7.dp).size(22.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    if (isCash) "НАЛИЧНЫЕ" else "БЕЗНАЛ · LANVOTIA",
                    color = color, fontSize = 17.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp,
                )
                // The second line tells the driver whether to collect money, and it uses theme
                // colors rather than the accent.
                Text(
                    if (isCash) "Возьмите деньги с пассажира" else "Спишется автоматически, наличные не берите",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Компактный бейдж «НАЛИЧНЫЕ» / «БЕЗНАЛ». */
@Composable
fun PaymentChip(method: String) {
    // This is the same cash test as in PaymentBanner, so an unknown method shows as card here too.
    val isCash = method == "cash"
    val color = if (isCash) CashColor else CardColor
    // The tint is slightly stronger than the banner's 0.16 alpha, and the icon takes the accent
    // color directly because no solid tile sits behind it.
    Surface(shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.18f)) {
        Row(
            Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (isCash) Icons.Outlined.Payments else Icons.Outlined.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = color,
            )
            Spacer(Modifier.width(6.dp))
            // The label drops the brand suffix that the banner shows, which keeps the chip short.
            Text(
                if (isCash) "НАЛИЧНЫЕ" else "БЕЗНАЛ",
                color = color, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
