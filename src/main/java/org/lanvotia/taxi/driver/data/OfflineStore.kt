/*
 * Keeps per-order trip progress (distance in meters, last coordinates, start time) and a queue of
 * pending order actions in one private SharedPreferences file so they persist across restarts.
 * Trip values live under keys prefixed by order id and are erased together by clearTrip. The queue
 * is stored as one JSON array string: queue() parses it whole, and every change re-reads it, edits
 * the list and rewrites the full array through save().
 */
package org.lanvotia.taxi.driver.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Офлайн-хранилище (SharedPreferences): текущий прогресс поездки и очередь
 * отложенных действий по заказам.
 */
class OfflineStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("lanvotia_taxi_offline", Context.MODE_PRIVATE)

    // ── прогресс поездки ────────────────────────────────────────────────
    fun meters(orderId: String) = prefs.getFloat("m_$orderId", 0f).toDouble()
    /**
     * Stored as Float, so precision drops to about seven significant digits, e.g. 12345.678 reads
     * back near 12345.68.
     */
    fun setMeters(orderId: String, value: Double) =
        prefs.edit().putFloat("m_$orderId", value.toFloat()).apply()

    /**
     * NaN is the "absent" default, so a point is returned only when both coordinates were saved.
     */
    fun lastPoint(orderId: String): Pair<Double, Double>? {
        val lat = prefs.getFloat("lat_$orderId", Float.NaN)
        val lng = prefs.getFloat("lng_$orderId", Float.NaN)
        return if (lat.isNaN() || lng.isNaN()) null else lat.toDouble() to lng.toDouble()
    }
    fun setLastPoint(orderId: String, lat: Double, lng: Double) =
        prefs.edit().putFloat("lat_$orderId", lat.toFloat()).putFloat("lng_$orderId", lng.toFloat()).apply()

    fun startedAt(orderId: String) = prefs.getLong("st_$orderId", 0L)
    /**
     * Only the first call records a time; 0 means unset, so later calls keep the original start.
     */
    fun markStarted(orderId: String, atMs: Long) {
        if (startedAt(orderId) == 0L) prefs.edit().putLong("st_$orderId", atMs).apply()
    }
    fun clearTrip(orderId: String) = prefs.edit()
        .remove("m_$orderId").remove("lat_$orderId").remove("lng_$orderId").remove("st_$orderId")
        .apply()

    // ── очередь действий ────────────────────────────────────────────────
    data class Pending(val orderId: String, val action: String, val lat: Double?, val lng: Double?, val meters: Double)

    fun queue(): List<Pending> {
        val raw = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
        // Malformed JSON or a missing order_id or action makes the whole queue read as empty
        // instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Pending(
                    o.getString("order_id"), o.getString("action"),
                    if (o.isNull("lat")) null else o.getDouble("lat"),
                    if (o.isNull("lng")) null else o.getDouble("lng"),
                    o.optDouble("meters", 0.0),
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Добавить/заменить действие (по паре заказ+действие — берём последнее). */
    fun enqueue(item: Pending) {
        val list = queue().toMutableList()
        // Keeps at most one entry per order and action pair, and the newest moves to the end.
        list.removeAll { it.orderId == item.orderId && it.action == item.action }
        list.add(item)
        save(list)
    }

    fun remove(item: Pending) {
        // Matches on order id and action only, ignoring coordinates and meters.
        save(queue().filterNot { it.orderId == item.orderId && it.action == item.action })
    }

    fun clearQueue() = save(emptyList())

    private fun save(list: List<Pending>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("order_id", it.orderId); put("action", it.action)
                // Writing JSONObject.NULL keeps the key present, so queue() reads it back as null
                // through isNull.
                if (it.lat != null) put("lat", it.lat) else put("lat", JSONObject.NULL)
                if (it.lng != null) put("lng", it.lng) else put("lng", JSONObject.NULL)
                put("meters", it.meters)
            })
        }
        prefs.edit().putString(KEY_QUEUE, arr.toString()).apply()
    }

    private companion object {
        const val KEY_QUEUE = "pending_actions"
    }
}
