// Stand-in for the taxi API server, used by the driver app's tests and its local start:
// the in-memory records, the fare arithmetic and the small JSON and multipart helpers.
package org.lanvotia.taxi.stub

import kotlinx.serialization.json.*
import java.time.*
import java.time.temporal.ChronoUnit
import kotlin.math.*

internal class ApiError(val code: Int, message: String) : Exception(message)

internal fun no(code: Int, msg: String): Nothing = throw ApiError(code, msg)

internal class Pt(val lat: Double, val lng: Double, val address: String? = null) {
    fun json() = buildJsonObject { put("lat", lat); put("lng", lng); put("address", address) }
}

internal fun dist(a: Pt, b: Pt): Double {
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2).pow(2)
    return 6_371_000.0 * 2 * asin(min(1.0, sqrt(h)))
}

internal const val SPEED_MPS = 30 / 3.6

internal fun r2(x: Double) = Math.round(x * 100) / 100.0
internal fun secs(from: Instant, to: Instant) = Duration.between(from, to).seconds.coerceAtLeast(0)
internal fun iso(at: Instant?) = at?.truncatedTo(ChronoUnit.SECONDS)?.toString()
internal fun day(at: Instant): LocalDate = LocalDate.ofInstant(at, ZoneOffset.UTC)

internal class Rate(val src: JsonObject) {
    private fun n(k: String) = src.d(k) ?: 0.0
    val freeWaitMin = src.d("free_wait_min")?.toInt() ?: 3

    fun fare(meters: Double, seconds: Long): Double =
        Math.round(max(n("min_fare"), n("base_fare") + n("per_km") * meters / 1000.0 + n("per_min") * seconds / 60.0)).toDouble()

    fun waitFee(waitedS: Long) = r2(ceil(max(0L, waitedS - freeWaitMin * 60L) / 60.0) * n("wait_per_min"))
}

internal class TClass(val id: String, val name: JsonElement, val rank: Int, val rate: Rate) {
    fun json(withRate: Boolean) = buildJsonObject {
        put("id", id); put("name", name); put("rank", rank)
        if (withRate) put("rate", rate.src)
    }
}

internal class Doc(var status: String, var note: String?, val sizeKb: Int)

internal class Trip(val orderId: String, val amount: Double, val method: String, val distanceM: Int, val from: String?, val to: String?, val at: Instant) {
    fun json() = buildJsonObject {
        put("order_id", orderId); put("amount", amount); put("method", method)
        put("distance_m", distanceM); put("from", from); put("to", to); put("at", iso(at))
    }
}

internal class Payout(val id: String, val amount: Double, val status: String, val method: String, val note: String?, val at: Instant) {
    fun json() = buildJsonObject {
        put("id", id); put("amount", amount); put("status", status); put("method", method)
        put("note", note); put("created_at", iso(at))
    }
}

internal class Driver(
    val id: String, val phone: String, val password: String, val name: String,
    val cityId: String?, val car: JsonObject, var tariffClass: String,
) {
    var status = "pending"
    var rejectReason: String? = null
    val payments = mutableListOf("cash", "lanvotia")
    var acceptsIntercity = true
    var accepted: List<String> = emptyList()
    var online = false
    var pos: Pt? = null
    var heading: Double? = null
    var code: String? = null
    val docs = linkedMapOf<String, Doc>()
    val trips = mutableListOf<Trip>()
    val payouts = mutableListOf<Payout>()

    fun json() = buildJsonObject {
        put("id", id); put("name", name); put("phone", phone); put("status", status)
        put("reject_reason", rejectReason); put("payment_methods", strs(payments)); put("car", car)
        put("rating", JsonNull); put("trips_total", trips.size); put("accepts_intercity", acceptsIntercity)
        put("city_id", cityId); put("tariff_class", tariffClass); put("accepted_tariffs", strs(accepted))
        put("avatar_url", JsonNull)
    }

    fun docsJson() = JsonArray(docs.map { (kind, doc) ->
        buildJsonObject { put("kind", kind); put("status", doc.status); put("note", doc.note); put("size_kb", doc.sizeKb) }
    })
}

internal class Order(
    val id: String, val pickup: Pt, val dropoff: Pt?, val metered: Boolean, price: Double?,
    val method: String, val comment: String?, val passenger: JsonElement, val cls: TClass, val created: Instant,
) {
    val distanceM = dropoff?.let { dist(pickup, it).roundToInt() } ?: 0
    val durationS = (distanceM / SPEED_MPS).roundToInt()
    val price = price ?: cls.rate.fare(distanceM.toDouble(), durationS.toLong())
    val expires: Instant = created.plusSeconds(60)
    var status = "searching"
    var driverId: String? = null
    val declined = mutableSetOf<String>()
    var arrivedAt: Instant? = null
    var startedAt: Instant? = null
    var doneAt: Instant? = null
    var waitingFee = 0.0
    var meterM = 0.0
    var anchor: Pt? = null

    fun advance(p: Pt) {
        val last = anchor ?: run { anchor = p; return }
        val hop = dist(last, p)
        if (hop < 15.0) return
        if (hop <= 2000.0) meterM += hop
        anchor = p
    }

    fun json(viewer: Driver?, now: Instant) = buildJsonObject {
        put("id", id); put("status", status); put("pickup", pickup.json()); put("dropoff", dropoff?.json() ?: JsonNull)
        put("metered", metered)
        put("meter", if (!metered) JsonNull else buildJsonObject {
            put("distance_m", meterM.roundToInt())
            put("price", cls.rate.fare(meterM, startedAt?.let { secs(it, doneAt ?: now) } ?: 0L))
        })
        put("rate", cls.rate.src); put("distance_m", distanceM); put("duration_s", durationS)
        put("price", price); put("currency", "TMT"); put("payment_method", method); put("comment", comment)
        put("to_pickup_m", viewer?.pos?.let { dist(it, pickup).roundToInt() })
        put("expires_at", iso(expires)); put("passenger", passenger)
        put("waiting", if (status != "arrived") JsonNull else buildJsonObject {
            val s = secs(arrivedAt!!, now)
            put("seconds", s); put("free_sec", cls.rate.freeWaitMin * 60); put("fee", cls.rate.waitFee(s))
        })
        put("arrived_at", iso(arrivedAt)); put("started_at", iso(startedAt)); put("waiting_fee", waitingFee)
    }
}

internal fun List<Trip>.total() = r2(sumOf { it.amount })
internal fun List<Trip>.paidBy(m: String) = filter { it.method == m }.total()
internal fun List<Trip>.on(t: Instant) = filter { day(it.at) == day(t) }
internal fun strs(l: Collection<String>) = JsonArray(l.map(::JsonPrimitive))
internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.o(k: String) = this[k] as? JsonObject
internal fun JsonObject.pt(k: String): Pt? {
    val p = o(k) ?: return null
    return Pt(p.d("lat") ?: no(400, "Нет широты в поле $k"), p.d("lng") ?: no(400, "Нет долготы в поле $k"), p.s("address"))
}

internal fun parseMultipart(body: ByteArray, contentType: String?): Map<String, ByteArray> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim()?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: no(400, "Ожидается multipart/form-data")
    val nameRe = Regex("""[;\s]name="([^"]*)"""", RegexOption.IGNORE_CASE)
    return ("\r\n" + String(body, Charsets.ISO_8859_1)).split("\r\n--$boundary").drop(1)
        .takeWhile { !it.startsWith("--") }
        .mapNotNull { part ->
            val name = nameRe.find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n", "").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
}
