/*
 * Shows a navigation map in Compose by hosting one remembered osmdroid MapView and rebuilding its
 * overlays when the inputs change. A text fingerprint of the driver position, heading, endpoints
 * and route hashes is compared with the last drawn one, and only a change leads to a redraw. A
 * redraw clears the overlays, then adds the dashed route, the solid route, pickup, destination and
 * driver markers in that order, so later ones draw on top. Every drawn point goes to fitCamera,
 * which centres and zooms to fit them all.
 */
package org.lanvotia.taxi.driver.ui

import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.ln
import kotlin.math.min
import org.lanvotia.taxi.driver.data.Point
import org.lanvotia.taxi.driver.location.Loc
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * OSM-карта для навигационного вида: водитель как маркер с поворотом по heading,
 * сплошной и пунктирный маршруты, точки подачи и назначения.
 */

/** OSM-тайл-сервер: {z}/{x}/{y}.png. */
private val LANVOTIA_TILES = XYTileSource(
    "LanvotiaOSM", 0, 19, 256, ".png",
    arrayOf("https://maptiles.example/tiles/"), "© OpenStreetMap",
)

@Composable
fun OsmMap(
    modifier: Modifier = Modifier,
    loc: Loc? = null,
    origin: Point? = null,
    destination: Point? = null,
    /** Сплошной зелёный маршрут. */
    solidRoute: List<List<Double>>? = null,
    /** Пунктирный маршрут. */
    dashedRoute: List<List<Double>>? = null,
) {
    // The same MapView is returned on every recomposition, so the factory below always hands back
    // one view whose overlays persist between updates.
    val map = rememberMapView()
    // Routes count by their coordinates, so any change to a route triggers a redraw.
    val fp = listOf(loc?.lat, loc?.lng, loc?.heading,
        origin?.lat, origin?.lng, destination?.lat, destination?.lng,
        solidRoute?.hashCode(), dashedRoute?.hashCode()).toString()
    // A one-slot array kept across recompositions; writing to it does not schedule recomposition,
    // unlike Compose state.
    val drawnFp = remember { arrayOf("") }


    // The update block may run again with unchanged inputs; the fingerprint check makes such calls
    // return without touching the overlays or camera.
    AndroidView(
        factory = { map },
        modifier = modifier,
        update = { v ->
            // перерисовываем только при изменении входных данных
            if (drawnFp[0] == fp) return@AndroidView
            drawnFp[0] = fp
            val d = v.resources.displayMetrics
            v.overlays.clear()

            val pts = mutableListOf<GeoPoint>()

            // пунктирный маршрут — под сплошным.
            if (dashedRoute != null) v.overlays.add(line(dashedRoute, 0xFF7C8B85.toInt(), 4f * d.density, dashed = true))

            // сплошной зелёный маршрут.
            if (solidRoute != null) v.overlays.add(line(solidRoute, BRAND, 5f * d.density, dashed = false))

            // вписать камеру во все геометрии маршрута
            val allRoute = buildList { solidRoute?.let { addAll(it) }; dashedRoute?.let { addAll(it) } }
            allRoute.forEach { p -> if (p.size >= 2) pts.add(GeoPoint(p[1], p[0])) }

            // точка подачи (куда нужно доехать)
            if (origin != null && origin.lat != 0.0) {
                // Reached only when origin.lat is non-zero, so a pickup at latitude 0.0 is treated
                // as absent and neither drawn nor fitted.
                val g = GeoPoint(origin.lat, origin.lng)
                v.overlays.add(Marker(v).apply {
                    position = g; title = "Подача"
                    icon = originMarker(d); setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                })
                pts.add(g)
            }
            // точка назначения (куда отвезти)
            if (destination != null && destination.lat != 0.0) {
                val g = GeoPoint(destination.lat, destination.lng)
                v.overlays.add(Marker(v).apply {
                    position = g; title = "Назначение"
                    // Bottom anchor puts the icon's lower edge on the point, unlike the centred
                    // pickup and driver icons.
                    icon = destinationMarker(d); setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                })
                pts.add(g)
            }

            // водитель — поверх всего
            if (loc != null) {
                val g = GeoPoint(loc.lat, loc.lng)
                v.overlays.add(Marker(v).apply {
                    position = g; title = "Вы"
                    // The heading is negated to form the marker rotation; a null heading leaves
                    // the icon unrotated.
                    icon = carMarker(d); rotation = -(loc.heading ?: 0.0).toFloat()
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                })
                pts.add(g)
            }

            fitCamera(v, pts)
            v.invalidate()
        },
    )
}

/** Полилиния из координат вида [lng, lat] с заданным стилем. */
private fun line(geo: List<List<Double>>, color: Int, width: Float, dashed: Boolean): Polyline =
    Polyline().apply {
        // Pairs arrive as [lng, lat], so the indices are swapped for GeoPoint(lat, lng); shorter
        // entries are dropped and extra elements ignored.
        val pts = geo.filter { it.size >= 2 }.map { p -> GeoPoint(p[1], p[0]) }
        setPoints(pts)
        outlinePaint.color = color
        outlinePaint.strokeWidth = width
        outlinePaint.strokeCap = Paint.Cap.ROUND
        outlinePaint.isAntiAlias = true
        if (dashed) {
            // The dash interval scales with the stroke: width 8 px gives 4.8 px dashes and 16 px
            // gaps.
            outlinePaint.pathEffect = DashPathEffect(
                floatArrayOf(width * 0.6f, width * 2f), 0f,
            )
        }
    }

/** Вписать камеру во все точки: центр по bbox + дробный зум. */
private fun fitCamera(map: MapView, pts: List<GeoPoint>) {
    // With no points, the camera keeps its previous position and zoom.
    if (pts.isEmpty()) return
    val minLat = pts.minOf { it.latitude }
    val maxLat = pts.maxOf { it.latitude }
    val minLng = pts.minOf { it.longitude }
    val maxLng = pts.maxOf { it.longitude }
    val center = GeoPoint((minLat + maxLat) / 2.0, (minLng + maxLng) / 2.0)
    // One point has no span to fit, so it gets a fixed zoom of 15.5.
    val zoom = if (pts.size == 1) 15.5 else {
        // Before layout the view reports zero size, so fallback dimensions are used.
        val w = if (map.width > 0) map.width else 1080
        val h = if (map.height > 0) map.height else 1600
        // Spans are floored at 0.002 degrees and widened by 35% for margin.
        val lngSpan = (maxLng - minLng).coerceAtLeast(0.002) * 1.35
        val latSpan = (maxLat - minLat).coerceAtLeast(0.002) * 1.35
        // Solves w = span/360·256·2^z for z. Example: w = 1080 and a 0.01° span (0.0135 after
        // margin) give log2(112500) ≈ 16.78.
        val z1 = ln(w * 360.0 / 256.0 / lngSpan) / ln(2.0)
        val z2 = ln(h * 360.0 / 256.0 / latSpan) / ln(2.0)
        // The smaller zoom is taken so both axes fit, then it is clamped to the range 4 to 17.
        min(z1, z2).coerceIn(4.0, 17.0)
    }
    map.controller.setZoom(zoom)
    map.controller.setCenter(center)
    map.invalidate()
}

@Composable
private fun rememberMapView(): MapView {
    val context = LocalContext.current
    val map = remember {
        MapView(context).apply {
            setTileSource(LANVOTIA_TILES)
            setMultiTouchControls(true)
            controller.setZoom(6.0); controller.setCenter(GeoPoint(38.5, 59.0))
        }
    }
    // With the Unit key, the effect resumes the map once on entering composition and pauses it on
    // leaving.
    DisposableEffect(Unit) { map.onResume(); onDispose { map.onPause() } }
    return map
}
