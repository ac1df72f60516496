package org.lanvotia.taxi.driver

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.lanvotia.taxi.driver.data.TokenStore
import org.lanvotia.taxi.driver.location.DriverForegroundService
import org.lanvotia.taxi.driver.location.LiveState
import org.lanvotia.taxi.driver.ui.DriverViewModel
import org.lanvotia.taxi.stub.TaxiServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Runs MainActivity under Robolectric against the stand-in server of stubs/. The test does the
 * host's part only: it starts and stops the service the app asks for, and sets the device's fix.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var server: TaxiServer
    val app: Application = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    var service: ServiceController<DriverForegroundService>? = null
    private val http = OkHttpClient()

    @Before fun startServer() {
        server = TaxiServer(File("stubs/server/seed.json")).start()
        System.setProperty("taxi.api.base", server.baseUrl)
        // Robolectric gives each test a new Application, while lifecycle keeps the first one in a
        // static factory: on a device there is only one, so it is let go here.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        LiveState.poll.value = null; LiveState.online.value = false; LiveState.lastLoc.value = null
        LiveState.meter.value = LiveState.MeterState(); LiveState.offline.value = false
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @After fun stopAll() {
        service?.destroy()
        scenario?.close()
        runCatching { server.stop() }
    }

    fun launch(token: String? = null) {
        if (token != null) TokenStore(app).token = token
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun activity(block: (MainActivity) -> Unit) { scenario!!.onActivity(block) }

    val vm: DriverViewModel get() {
        var v: DriverViewModel? = null
        activity { v = ViewModelProvider(it)[DriverViewModel::class.java] }
        return v!!
    }

    /**
     * Waits for [condition] while the device's clock runs on: frames fall due, so messages queued
     * behind a frame (such as Task listeners on the main thread) get their turn.
     */
    fun until(timeoutMs: Long = 15_000, condition: () -> Boolean) = runCatching { ui.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        condition()
    } }.onFailure { println(ui.onRoot().printToString()); throw it }.getOrThrow()

    fun waitText(text: String, substring: Boolean = true) =
        until { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        until { ui.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasText(text) and isEnabled()).performClick()
    }

    /** The host's part: runs the service the app started. */
    fun runRequestedService() {
        until { shadowOf(app).peekNextStartedService() != null }
        val intent: Intent = shadowOf(app).nextStartedService
        service = Robolectric.buildService(DriverForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, text: String) {
        waitText(label)
        ui.onNodeWithText(label).performTextReplacement(text)
    }

    /** Swipes the thumb of the SlideToConfirm whose label starts with [label] to its end. */
    fun slide(label: String) {
        waitText(label)
        ui.mainClock.advanceTimeBy(1_000) // the slider is armed a moment after it shows
        val b = ui.onNodeWithText(label, substring = true).fetchSemanticsNode().boundsInRoot
        ui.onRoot().performTouchInput { swipe(Offset(b.left - 10f, b.center.y), Offset(b.right, b.center.y), 600) }
    }

    /** An approved driver turns online, and the host runs the service. */
    fun goOnline(token: String = driver()) {
        setFix(37.951, 58.381)
        launch(token)
        click("Выйти на линию")
        runRequestedService()
        waitText("Уйти с линии")
    }

    fun setFix(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    // ── the stand-in server, through its own endpoints ──
    fun call(path: String, body: String? = null, token: String? = null): JsonObject {
        val req = Request.Builder().url(server.baseUrl + path)
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return http.newCall(req).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    /** Registers a driver, reviews it as [status] and returns a token of theirs. */
    fun driver(phone: String = "+99365000001", status: String = "approved", tariff: String? = null): String {
        val id = call("/api/driver/register", """{"phone":"$phone","password":"secret1","name":"Мерген Атаев",
            "city_id":"ashgabat","car_make":"Toyota","car_model":"Camry","car_color":"белый","car_plate":"AG 1234"}""").str("driver_id")
        if (status != "pending") call("/api/admin/driver/review",
            """{"driver_id":"$id","status":"$status","reason":"Фото нечитаемое"${tariff?.let { ",\"tariff_class\":\"$it\"" } ?: ""}}""")
        return call("/api/driver/login", """{"phone":"$phone","password":"secret1"}""").str("token")
    }

    fun order(price: Double = 35.0, metered: Boolean = false, payment: String = "cash", tariff: String = "econom"): String =
        call("/api/passenger/order", """{"pickup":{"lat":37.95,"lng":58.38,"address":"Проспект Махтумкули, 12"},
            "dropoff":{"lat":37.93,"lng":58.40,"address":"Аэропорт"},"price":$price,"metered":$metered,
            "payment_method":"$payment","comment":"У второго подъезда","tariff":"$tariff",
            "passenger":{"name":"Айна","phone":"+99361111111"}}""")["order"]!!.jsonObject.str("id")
}
