/*
 * Draws map marker icons into ARGB bitmaps sized in dp from the given DisplayMetrics, and wraps
 * each one in a BitmapDrawable. Each function makes its own bitmap, canvas and anti-aliased paint,
 * then paints layers back to front so later shapes cover earlier ones. The car badge and origin
 * dot use BRAND by default and the pin uses DANGER, but any colour can be passed. Shape
 * coordinates come from small fixed viewboxes scaled to the bitmap size.
 */
package org.lanvotia.taxi.driver.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

// Цвета иконок карты по умолчанию: бренд и «опасность».
val BRAND = 0xFF12B76A.toInt()
private val DANGER = 0xFFE5484D.toInt()

/**
 * Converts dp to pixels by multiplying by density, so 56 dp at density 2 gives 112 px.
 */
private fun DisplayMetrics.dp(v: Float) = v * density

/** Машина смотрит ВВЕРХ (на север). */
fun carMarker(dm: DisplayMetrics, color: Int = BRAND): Drawable {
    // The bitmap is square and truncated to whole pixels; the widest layer, the glow at 19+7=26
    // dp, fits inside the 28 dp half-size.
    val size = dm.dp(56f).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val cx = size / 2f; val cy = size / 2f

    // soft outer glow ring (low-alpha accent)
    p.color = (0x33000000) or (color and 0xFFFFFF)
    c.drawCircle(cx, cy, dm.dp(19f) + dm.dp(7f), p)

    // drop shadow under badge
    p.color = 0x40000000
    // The shadow has the same radius as the white ring drawn next but sits 1.5 dp lower, so only a
    // thin crescent shows under the badge.
    c.drawCircle(cx, cy + dm.dp(1.5f), dm.dp(19f) + dm.dp(3f), p)

    // white ring
    p.color = Color.WHITE
    c.drawCircle(cx, cy, dm.dp(19f) + dm.dp(3f), p)

    // accent disc
    p.color = color
    c.drawCircle(cx, cy, dm.dp(19f), p)

    // orientation chevron near nose (top of icon = heading direction)
    p.color = Color.WHITE
    val chev = Path().apply {
        // The tip is at cy-26 dp, which touches the glow edge, and the base is 1 dp inside the
        // disc, so the chevron crosses the white ring and points up.
        moveTo(cx, cy - dm.dp(19f) - dm.dp(3f) - dm.dp(4f))
        lineTo(cx - dm.dp(6f), cy - dm.dp(19f) + dm.dp(1f))
        lineTo(cx + dm.dp(6f), cy - dm.dp(19f) + dm.dp(1f))
        close()
    }
    c.drawPath(chev, p)

    // car body silhouette (24x24 path → scaled & centered into disc)
    // transform: scale so the path fits the disc, center at (cx,cy)
    val svgScale = (dm.dp(19f) * 2f) / 24f
    fun mx(x: Float) = cx - dm.dp(19f) + x * svgScale
    fun my(y: Float) = cy - dm.dp(19f) + y * svgScale

    val car = Path().apply {
        moveTo(mx(12f), my(3.2f))
        cubicTo(mx(13.7f), my(3.2f), mx(14.6f), my(4.3f), mx(14.9f), my(5.9f))
        lineTo(mx(15.4f), my(8.7f))
        lineTo(mx(16.7f), my(9.6f))
        cubicTo(mx(17.2f), my(9.9f), mx(17.5f), my(10.5f), mx(17.5f), my(11.1f))
        lineTo(mx(17.5f), my(18.4f))
        cubicTo(mx(17.5f), my(19.1f), mx(17.0f), my(19.6f), mx(16.3f), my(19.6f))
        lineTo(mx(15.0f), my(19.6f))
        cubicTo(mx(14.6f), my(19.6f), mx(14.2f), my(19.2f), mx(14.2f), my(18.8f))
        lineTo(mx(14.2f), my(18.1f))
        lineTo(mx(9.8f), my(18.1f))
        lineTo(mx(9.8f), my(18.8f))
        cubicTo(mx(9.8f), my(19.2f), mx(9.4f), my(19.6f), mx(9.0f), my(19.6f))
        lineTo(mx(7.7f), my(19.6f))
        cubicTo(mx(7.0f), my(19.6f), mx(6.5f), my(19.1f), mx(6.5f), my(18.4f))
        lineTo(mx(6.5f), my(11.1f))
        cubicTo(mx(6.5f), my(10.5f), mx(6.8f), my(9.9f), mx(7.3f), my(9.6f))
        lineTo(mx(8.6f), my(8.7f))
        lineTo(mx(9.1f), my(5.9f))
        cubicTo(mx(9.4f), my(4.3f), mx(10.3f), my(3.2f), mx(12f), my(3.2f))
        close()
    }
    p.color = Color.WHITE
    c.drawPath(car, p)

    // windshield tint
    p.color = 0x99000000.toInt() or (color and 0xFFFFFF)
    val ws = Path().apply {
        moveTo(mx(9.6f), my(7.0f))
        lineTo(mx(14.4f), my(7.0f))
        lineTo(mx(14.8f), my(9.2f))
        lineTo(mx(9.2f), my(9.2f))
        close()
    }
    c.drawPath(ws, p)

    // rear window
    p.color = 0x66000000 or (color and 0xFFFFFF)
    c.drawRoundRect(mx(8.7f), my(11.0f), mx(15.3f), my(15.4f), dm.dp(2f), dm.dp(2f), p)

    return BitmapDrawable(null, bmp)
}

/** Точка посадки: бренд-кружок в белом кольце с белой точкой в центре. */
fun originMarker(dm: DisplayMetrics, color: Int = BRAND): Drawable {
    // In a 30 dp icon, the layers have radii of 13 dp (ring), 8 dp (accent) and 3.5 dp (centre
    // dot).
    val size = dm.dp(30f).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val cx = size / 2f; val cy = size / 2f

    // shadow
    p.color = 0x40000000
    c.drawCircle(cx, cy + dm.dp(1f), size / 2f - dm.dp(2f), p)
    // white ring
    p.color = Color.WHITE
    c.drawCircle(cx, cy, size / 2f - dm.dp(2f), p)
    // accent dot
    p.color = color
    c.drawCircle(cx, cy, size / 2f - dm.dp(7f), p)
    // inner white dot
    p.color = Color.WHITE
    c.drawCircle(cx, cy, size / 2f - dm.dp(11.5f), p)

    return BitmapDrawable(null, bmp)
}

/** Финиш/destination: пин с флажком. */
fun destinationMarker(dm: DisplayMetrics, color: Int = DANGER): Drawable {
    val w = dm.dp(36f).toInt()
    val h = dm.dp(48f).toInt()
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)

    // Both factors are 1.2 for 36x48 dp, so the aspect ratio is kept; truncating w and h to pixels
    // can make them differ slightly.
    val sx = w / 30f  // pin viewbox 30x40
    val sy = h / 40f

    p.color = color
    val pin = Path().apply {
        // Starts and ends at the tip (15,39); four cubics trace a round head of radius 12 around
        // (15,15).
        moveTo(15f * sx, 39f * sy)
        cubicTo(15f * sx, 30f * sy, 27f * sx, 25.4f * sy, 27f * sx, 15f * sy)
        cubicTo(27f * sx, 8.4f * sy, 21.6f * sx, 3f * sy, 15f * sx, 3f * sy)
        cubicTo(8.4f * sx, 3f * sy, 3f * sx, 8.4f * sy, 3f * sx, 15f * sy)
        cubicTo(3f * sx, 25.4f * sy, 15f * sx, 30f * sy, 15f * sx, 39f * sy)
        close()
    }
    c.drawPath(pin, p)

    // white knockout dot
    p.color = Color.WHITE
    c.drawCircle(15f * sx, 15.2f * sy, 8.4f * sx, p)

    // flag on a mast inside the dot, in the pin colour
    p.color = color
    // Stroke width and cap only affect drawLine; the style stays FILL, so the flag path below is
    // filled.
    p.strokeWidth = dm.dp(1.7f)
    p.strokeCap = Paint.Cap.ROUND
    c.drawLine(11.8f * sx, 9.6f * sy, 11.8f * sx, 20.8f * sy, p)  // mast
    val flag = Path().apply {
        moveTo(12.6f * sx, 10.2f * sy)
        lineTo(18.8f * sx, 10.2f * sy)
        lineTo(17.3f * sx, 12.6f * sy)
        lineTo(18.8f * sx, 15f * sy)
        lineTo(12.6f * sx, 15f * sy)
        close()
    }
    c.drawPath(flag, p)

    return BitmapDrawable(null, bmp)
}
