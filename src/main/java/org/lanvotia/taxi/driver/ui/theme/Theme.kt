/*
 * Builds Material 3 light and dark colour schemes from two brand greens and wraps content in
 * whichever one matches the system dark-mode setting.
 */
package org.lanvotia.taxi.driver.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand accent colour. */
val brand = Color(0xFF1FBF6B)
/**
 * Darker brand green, used only as the light scheme's secondary colour.
 */
val BrandDark = Color(0xFF159C55)

private val Light = lightColorScheme(
    primary = brand,
    onPrimary = Color.White,
    secondary = BrandDark,
    background = Color(0xFFF4F6F8),
    surface = Color.White,
)

/**
 * Sets no secondary, so dark mode keeps the Material 3 default secondary rather than BrandDark.
 */
private val Dark = darkColorScheme(
    primary = brand,
    onPrimary = Color.White,
    background = Color(0xFF0E1726),
    surface = Color(0xFF151D2C),
)

@Composable
fun LanvotiaTaxiDriverTheme(content: @Composable () -> Unit) {
    // The scheme follows the system dark-mode setting; both schemes share brand as primary.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
