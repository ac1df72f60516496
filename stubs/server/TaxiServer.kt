// Stand-in for the taxi API server, used by the driver app's tests and its local start.
// Written from the app's client calls (TaxiApi and its data classes); all state lives in memory,
// seeded with cities, tariff classes and car makes from a JSON file.
package org.lanvotia.taxi.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.*
import java.io.File
import java.net.*
import java.security.SecureRandom
import java.time.*
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.*

class TaxiServer(seed: File) {
    private val seedJson = Json.parseToJsonElement(seed.readText()).jsonObject
    private val cities = seedJson.getValue("cities")
    private val makes = seedJson.getValue("makes")
    private val classes = seedJson.getValue("classes").jsonArray.map {
        val c = it.jsonObject
        TClass(c.s("id")!!, c.getValue("name"), c.d("rank")!!.toInt(), Rate(c.o("rate")!!))
    }.sortedBy { it.rank }

    private val drivers = mutableListOf<Driver>()
    private val tokens = mutableMapOf<String, Driver>()
    private val orders = linkedMapOf<String, Order>()
    private var seq = 0
    private val rnd = SecureRandom()

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    fun start(port: Int = 0): TaxiServer {
        check(http == null) { "already started" }
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "taxi-stub").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        return this
    }

    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(http) { "not started" }.address.port}"

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val raw: ByteArray) {
        val body: JsonObject by lazy {
            if (raw.isEmpty()) JsonObject(emptyMap())
            else try {
                Json.parseToJsonElement(String(raw, Charsets.UTF_8)) as? JsonObject
            } catch (e: SerializationException) { null } ?: no(400, "Неверный JSON в запросе")
        }
        fun need(k: String) = body.s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: no(400, "Не заполнено поле $k")
    }

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                fun dec(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
                dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
            }
            val req = Req(ex.requestMethod, ex.requestURI.path, query, ex.requestHeaders, ex.requestBody.readAllBytes())
            200 to synchronized(this) { route(req) }
        } catch (e: ApiError) {
            e.code to fail(e.message)
        } catch (e: Exception) {
            500 to fail("Внутренняя ошибка сервера: $e")
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(msg: String?) = buildJsonObject { put("ok", false); put("error", msg) }
    private fun ok(fill: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("ok", true); fill() }
    private fun now(): Instant = Instant.now()

    private fun route(r: Req): JsonObject {
        val open = r.path in setOf("/api/driver/register", "/api/driver/login", "/api/driver/login/start", "/api/driver/login/verify")
        lateinit var d: Driver
        if (r.path.startsWith("/api/driver/") && !open) d = auth(r)
        val b by lazy { r.body }
        return when ("${r.method} ${r.path}") {
            "GET /api/config" -> ok { put("cities", cities); put("classes", JsonArray(classes.map { it.json(true) })) }
            "GET /api/cars" -> ok { put("makes", makes) }
            "POST /api/driver/register" -> register(r)
            "POST /api/driver/login" -> {
                session(drivers.find { it.phone == r.body.s("phone")?.trim() && it.password == r.body.s("password") }
                    ?: no(401, "Неверный телефон или пароль"))
            }
            "POST /api/driver/login/start" -> {
                val phone = r.need("phone")
                val code = "%06d".format(rnd.nextInt(1_000_000))
                (drivers.find { it.phone == phone } ?: no(404, "Водитель с таким номером не найден")).code = code
                ok { put("sent", true); put("dev_code", code) }
            }
            "POST /api/driver/login/verify" -> {
                val v = drivers.find { it.phone == r.body.s("phone")?.trim() }
                if (v?.code == null || v.code != r.body.s("code")?.trim()) no(401, "Неверный код")
                v.code = null
                session(v)
            }
            "GET /api/driver/me" -> me(d)
            "GET /api/driver/documents" -> ok { put("documents", d.docsJson()) }
            "POST /api/driver/documents" -> {
                val parts = parseMultipart(r.raw, r.headers.getFirst("Content-Type"))
                val kind = parts["kind"]?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: no(400, "Не указан вид документа")
                val file = parts["file"] ?: no(400, "Нет файла")
                d.docs[kind] = Doc("pending", null, ceil(file.size / 1024.0).toInt())
                ok()
            }
            "POST /api/driver/online" -> {
                if (d.status != "approved") return buildJsonObject { put("ok", false); put("online", false); put("error", "NOT_APPROVED") }
                d.online = b.b("online") ?: no(400, "Не заполнено поле online")
                place(d, b)
                ok { put("online", d.online) }
            }
            "POST /api/driver/settings" -> settings(d, b)
            "POST /api/driver/poll" -> {
                place(d, b)?.let { p -> active(d)?.takeIf { it.metered && it.status == "in_progress" }?.advance(p) }
                val t = now()
                ok {
                    put("online", d.online)
                    put("order", active(d)?.json(d, t) ?: JsonNull)
                    put("offer", offerFor(d, t)?.json(d, t) ?: JsonNull)
                }
            }
            "POST /api/driver/offer/accept" -> {
                val o = order(b)
                if (d.status != "approved") no(403, "Водитель ещё не одобрен")
                if (o.status != "searching" || !now().isBefore(o.expires)) no(409, "Заказ уже занят")
                if (active(d) != null) no(409, "У вас уже есть активный заказ")
                o.status = "accepted"; o.driverId = d.id
                ok { put("order", o.json(d, now())) }
            }
            "POST /api/driver/offer/decline" -> { order(b).declined += d.id; ok() }
            "POST /api/driver/trip" -> trip(d, b)
            "GET /api/driver/wallet" -> wallet(d)
            "POST /api/driver/wallet" -> {
                val amount = b.d("amount")
                if (amount == null || amount < MIN_PAYOUT) no(400, "Минимальная сумма вывода — ${MIN_PAYOUT.toInt()} TMT")
                if (amount > available(d)) no(409, "Недостаточно средств для вывода")
                d.payouts += Payout("p${++seq}", amount, "requested", b.s("method") ?: "cash", b.s("payout_note"), now())
                wallet(d)
            }
            "GET /api/driver/trips" -> trips(d)
            "GET /api/geo/route" -> {
                fun q(k: String) = r.query[k]?.toDoubleOrNull() ?: no(400, "Не указан параметр $k")
                val from = Pt(q("from_lat"), q("from_lng")); val to = Pt(q("to_lat"), q("to_lng"))
                val m = dist(from, to).roundToInt()
                ok {
                    put("distance_m", m); put("duration_s", (m / SPEED_MPS).roundToInt())
                    put("geometry", JsonArray(listOf(from, to).map { JsonArray(listOf(JsonPrimitive(it.lng), JsonPrimitive(it.lat))) }))
                }
            }
            "POST /api/admin/driver/review" -> {
                val a = driverById(b)
                val status = b.s("status")?.takeIf { it == "approved" || it == "rejected" }
                    ?: no(400, "Статус должен быть approved или rejected")
                b.s("tariff_class")?.let { id ->
                    a.tariffClass = classes.find { it.id == id }?.id ?: no(400, "Неизвестный тариф")
                    a.accepted = allowed(a)
                }
                a.status = status
                a.rejectReason = if (status == "approved") null else b.s("reason")
                if (status != "approved") a.online = false
                ok { put("driver", a.json()) }
            }
            "POST /api/admin/document/review" -> {
                val doc = driverById(b).docs[b.s("kind")] ?: no(404, "Документ не найден")
                doc.status = r.need("status"); doc.note = b.s("note")
                ok()
            }
            "GET /api/admin/driver" -> {
                val a = drivers.find { it.phone == r.query["phone"] || it.id == r.query["id"] } ?: no(404, "Водитель не найден")
                ok {
                    put("driver", a.json()); put("online", a.online); put("lat", a.pos?.lat); put("lng", a.pos?.lng)
                    put("heading", a.heading); put("documents", a.docsJson())
                }
            }
            "POST /api/passenger/order" -> passengerOrder(b)
            else -> no(404, "Не найдено: ${r.method} ${r.path}")
        }
    }

    private fun auth(r: Req): Driver {
        val token = r.headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        return tokens[token] ?: no(401, "Требуется авторизация")
    }

    private fun session(d: Driver): JsonObject {
        val token = ByteArray(24).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = d
        return ok { put("token", token); put("driver", d.json()) }
    }

    private fun register(r: Req): JsonObject {
        val phone = r.need("phone"); val name = r.need("name")
        val password = r.body.s("password")?.takeIf { it.isNotBlank() } ?: no(400, "Не заполнено поле password")
        if (drivers.any { it.phone == phone }) no(409, "Этот номер уже зарегистрирован")
        val car = buildJsonObject { for (k in listOf("color", "make", "model", "plate")) put(k, r.body.s("car_$k")) }
        val d = Driver("d${++seq}", phone, password, name, r.body.s("city_id"), car, classes.first().id)
        d.accepted = allowed(d)
        drivers += d
        return ok { put("driver_id", d.id); put("status", d.status) }
    }

    private fun allowed(d: Driver): List<String> {
        val rank = classes.find { it.id == d.tariffClass }?.rank ?: return emptyList()
        return classes.filter { it.rank <= rank }.map { it.id }
    }

    private fun active(d: Driver) = orders.values.firstOrNull { it.driverId == d.id && it.status in ACTIVE }

    private fun offerFor(d: Driver, now: Instant): Order? {
        if (d.status != "approved" || !d.online || active(d) != null) return null
        return orders.values.firstOrNull { o ->
            o.status == "searching" && now.isBefore(o.expires) && d.id !in o.declined &&
                o.cls.id in d.accepted && (o.method != "lanvotia" || "lanvotia" in d.payments)
        }
    }

    private fun place(d: Driver, b: JsonObject): Pt? {
        val p = Pt(b.d("lat") ?: return null, b.d("lng") ?: return null)
        d.pos = p
        b.d("heading")?.let { d.heading = it }
        return p
    }

    private fun order(b: JsonObject) = orders[b.s("order_id")] ?: no(404, "Заказ не найден")
    private fun driverById(b: JsonObject) = drivers.find { it.id == b.s("driver_id") } ?: no(404, "Водитель не найден")

    private fun me(d: Driver): JsonObject {
        val t = now()
        val today = d.trips.on(t)
        return ok {
            put("driver", d.json()); put("online", d.online)
            put("today", buildJsonObject { put("earnings", today.total()); put("trips", today.size) })
            put("active_order", active(d)?.json(d, t) ?: JsonNull)
            put("allowed_tariffs", strs(allowed(d)))
            put("classes", JsonArray(classes.map { it.json(false) }))
        }
    }

    private fun settings(d: Driver, b: JsonObject): JsonObject {
        b.b("accepts_intercity")?.let { d.acceptsIntercity = it }
        b.b("accepts_lanvotia")?.let { if (it) { if ("lanvotia" !in d.payments) d.payments += "lanvotia" } else d.payments -= "lanvotia" }
        (b["accepted_tariffs"] as? JsonArray)?.let { arr ->
            val allowed = allowed(d)
            val want = arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.filter { it in allowed }.distinct()
            if (want.isNotEmpty()) d.accepted = want
        }
        return ok {
            put("accepts_intercity", d.acceptsIntercity); put("payment_methods", strs(d.payments))
            put("tariff_class", d.tariffClass); put("accepted_tariffs", strs(d.accepted)); put("allowed_tariffs", strs(allowed(d)))
        }
    }

    private fun trip(d: Driver, b: JsonObject): JsonObject {
        val o = order(b).takeIf { it.driverId == d.id } ?: no(404, "Заказ не найден")
        val action = b.s("action")
        fun step(from: String) { if (o.status != from) no(409, "Нельзя выполнить «$action»: заказ в статусе ${o.status}") }
        place(d, b)
        val t = now()
        var earned: Double? = null
        var distM = if (o.metered) o.meterM.roundToInt() else o.distanceM
        when (action) {
            "arrived" -> { step("accepted"); o.status = "arrived"; o.arrivedAt = t }
            "start" -> {
                step("arrived")
                o.waitingFee = o.cls.rate.waitFee(secs(o.arrivedAt!!, t))
                o.status = "in_progress"; o.startedAt = t
            }
            "complete" -> {
                step("in_progress")
                val meters = if (o.metered) max(b.d("meter_distance_m") ?: 0.0, o.meterM) else o.distanceM.toDouble()
                val fare = if (o.metered) o.cls.rate.fare(meters, secs(o.startedAt!!, t)) else o.price
                if (o.metered) o.meterM = meters
                earned = r2(fare + o.waitingFee)
                distM = meters.roundToInt()
                o.status = "completed"; o.doneAt = t
                d.trips += Trip(o.id, earned, o.method, distM, o.pickup.address, o.dropoff?.address, t)
            }
            else -> no(400, "Неизвестное действие: $action")
        }
        return ok {
            put("status", o.status); put("earned", earned); put("waiting_fee", o.waitingFee)
            put("distance_m", distM); put("method", o.method)
        }
    }

    private fun payoutSum(d: Driver, status: String) = r2(d.payouts.filter { it.status == status }.sumOf { it.amount })
    private fun available(d: Driver) = r2(d.trips.paidBy("lanvotia") - payoutSum(d, "paid") - payoutSum(d, "requested"))

    private fun wallet(d: Driver): JsonObject {
        val cash = d.trips.paidBy("cash"); val cashless = d.trips.paidBy("lanvotia")
        return ok {
            put("wallet", buildJsonObject {
                put("trips", d.trips.size); put("gross", r2(cash + cashless)); put("cash", cash); put("cashless", cashless)
                put("commission", 0.0); put("paid_out", payoutSum(d, "paid")); put("pending", payoutSum(d, "requested"))
                put("available", available(d))
            })
            put("min_payout", MIN_PAYOUT); put("payout_note", JsonNull)
            put("daily", JsonArray(d.trips.groupBy { day(it.at).toString() }.toSortedMap(reverseOrder()).map { (day, ts) ->
                buildJsonObject { put("day", day); put("cash", ts.paidBy("cash")); put("cashless", ts.paidBy("lanvotia")); put("trips", ts.size) }
            }))
            put("payouts", JsonArray(d.payouts.reversed().map { it.json() }))
        }
    }

    private fun trips(d: Driver): JsonObject {
        val t = now()
        return ok {
            put("summary", buildJsonObject {
                put("today", d.trips.on(t).total())
                put("week", d.trips.filter { it.at.isAfter(t.minus(7, ChronoUnit.DAYS)) }.total())
                put("total", d.trips.total()); put("trips", d.trips.size)
            })
            put("trips", JsonArray(d.trips.reversed().map { it.json() }))
        }
    }

    private fun passengerOrder(b: JsonObject): JsonObject {
        val pickup = b.pt("pickup") ?: no(400, "Не указано место посадки")
        val dropoff = b.pt("dropoff")
        val cls = b.s("tariff")?.let { id -> classes.find { it.id == id } ?: no(400, "Неизвестный тариф") } ?: classes.first()
        val method = b.s("payment_method") ?: "cash"
        if (method != "cash" && method != "lanvotia") no(400, "Неизвестный способ оплаты")
        val passenger = b.o("passenger")?.let { p -> buildJsonObject { put("name", p.s("name") ?: ""); put("phone", p.s("phone")) } } ?: JsonNull
        val o = Order("o${++seq}", pickup, dropoff, b.b("metered") ?: (dropoff == null), b.d("price"), method,
            b.s("comment"), passenger, cls, now())
        orders[o.id] = o
        return ok { put("order", o.json(null, now())) }
    }

    private companion object {
        const val MIN_PAYOUT = 20.0
        val ACTIVE = setOf("accepted", "arrived", "in_progress")
    }
}

