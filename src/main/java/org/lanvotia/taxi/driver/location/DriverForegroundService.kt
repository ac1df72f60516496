package org.lanvotia.taxi.driver.location

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.lanvotia.taxi.driver.MainActivity
import org.lanvotia.taxi.driver.data.LocalMeter
import org.lanvotia.taxi.driver.data.OfflineStore
import org.lanvotia.taxi.driver.data.PollReq
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.data.TariffRate
import org.lanvotia.taxi.driver.data.TripReq
import retrofit2.HttpException

/**
 * Foreground service that runs the driver's online state: it tracks location
 * (every ~5 s), polls for offers/assigned orders, writes the local offline meter,
 * and flushes the offline boundary queue. Runs the whole time the driver is "online".
 */
class DriverForegroundService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)
    private var loop: Job? = null
    private lateinit var location: LocationProvider
    private lateinit var offline: OfflineStore

    override fun onCreate() {
        super.onCreate()
        location = LocationProvider(this)
        offline = OfflineStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command so the service is promoted to the foreground each time it
        // is started.
        startForegroundCompat()
        LiveState.online.value = true
        // Repeated start commands reuse the running loop instead of launching a second one.
        if (loop?.isActive != true) loop = scope.launch { runLoop() }
        return START_STICKY
    }

    private suspend fun runLoop() {
        var tariff: TariffRate? = null
        var lastOfferId: String? = null
        while (scope.isActive) {
            val fix = location.current()
            if (fix != null) LiveState.lastLoc.value = fix

            // Local offline meter tick (no network needed) while a metered trip is active.
            val order = LiveState.poll.value?.order
            if (order != null && order.metered && order.status == "in_progress" && fix != null) {
                val dist = LocalMeter.advance(offline, order.id, fix.lat, fix.lng)
                offline.markStarted(order.id, System.currentTimeMillis())
                // Seconds since the stored start time, truncated. E.g. 61_500 ms elapsed
                // gives 61. A start time of 0 or less gives 0.
                val elapsedS = offline.startedAt(order.id).let { if (it > 0) (System.currentTimeMillis() - it) / 1000 else 0L }
                // Tariff is null until a poll returns a rate, and it is reset whenever the loop is
                // relaunched.
                val fare = LocalMeter.fare(tariff, dist, elapsedS)
                LiveState.meter.value = LiveState.MeterState(dist, fare)
            }

            // Flush queued boundary events first (reconnect).
            flushQueue()

            // Heartbeat + pull state.
            try {
                val resp = Repo.api.poll(PollReq(
                    fix?.lat, fix?.lng, fix?.heading,
                ))
                LiveState.poll.value = resp
                LiveState.offline.value = false

                // Cache tariff once available.
                resp.order?.rate?.let { tariff = TariffRate(it.baseFare, it.perKm, it.perMin, it.minFare) }
                resp.order?.meter?.let { s ->
                    // Reconcile the local meter with the server's reading.
                    val mine = offline.meters(resp.order.id)
                    // The local meter is only ever raised to the server's distance, never lowered,
                    // so readings taken while offline survive reconciliation. E.g. local 1200 m
                    // and server 1000 m keep 1200 m.
                    if (s.distanceM > mine) offline.setMeters(resp.order.id, s.distanceM.toDouble())
                    // Distance shown is the larger of the two readings, but the price is always
                    // the server's, replacing the locally computed fare.
                    LiveState.meter.value = LiveState.MeterState(kotlin.math.max(mine, s.distanceM.toDouble()), s.price)
                }

                // Surface a new incoming offer.
                val offer = resp.offer
                // Notifies once per offer id. Clearing the id when no offer is present means the
                // same offer returning later notifies again.
                if (offer != null && offer.id != lastOfferId) {
                    lastOfferId = offer.id
                    notifyOffer(offer.price, offer.paymentMethod, offer.metered)
                } else if (offer == null) {
                    lastOfferId = null
                }
            } catch (_: Exception) {
                LiveState.offline.value = true
                // Offline: skip server poll; local tracking continues. Keep retrying.
            }
            delay(5_000)
        }
    }

    private suspend fun flushQueue() {
        val queue = offline.queue()
        if (queue.isEmpty()) return
        for (e in queue) {
            val result = runCatching {
                Repo.api.trip(TripReq(e.orderId, e.action, e.lat, e.lng, e.meters))
            }
            val resp = result.getOrNull()
            if (resp != null && resp.ok) {
                offline.remove(e)
                continue
            }
            // Non-HTTP failures such as IO errors give a null code and count as transient. A
            // response with ok = false is dropped below, the same as a 4xx.
            val code = (result.exceptionOrNull() as? HttpException)?.code()
            // Stop flushing this tick on a transient failure; retry next cycle.
            if (resp == null && (code == null || code !in 400..499)) return
            // Rejected by the server: drop the event.
            offline.remove(e)
        }
    }

    private fun startForegroundCompat() {
        val notif = ongoingNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q a location foreground type is needed for location access while in the
            // foreground.
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun openAppIntent(): PendingIntent {
        val launch = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        return PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun ongoingNotification(): Notification =
        NotificationCompat.Builder(this, "orders")
            .setContentTitle("Lanvotia Такси")
            .setContentText("Вы на линии — принимаем заказы")
            .setSmallIcon(org.lanvotia.taxi.driver.R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            // Tapping the notification brings the app back to the screen.
            .setContentIntent(openAppIntent())
            .build()

    private fun notifyOffer(price: Double, method: String, metered: Boolean) {
        val title = if (metered) "Новый заказ · по счётчику" else "Новый заказ · ${price.toInt()} TMT"
        val body = if (method == "cash") "Оплата наличными" else "Оплата балансом Lanvotia"
        val notif = NotificationCompat.Builder(this, "orders")
            .setContentTitle(title).setContentText(body)
            .setSmallIcon(org.lanvotia.taxi.driver.R.drawable.ic_launcher_foreground)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
            // Tapping the offer pulls the app to the screen so it can be accepted.
            .setContentIntent(openAppIntent())
            .build()
        // Without the notification permission the offer is silently not shown. The poll state
        // still carries it.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) NotificationManagerCompat.from(this).notify(OFFER_NOTIF_ID, notif)
    }

    override fun onDestroy() {
        loop?.cancel()
        LiveState.online.value = false
        // Clears the last poll so no stale order is shown once offline.
        LiveState.poll.value = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * The two ids differ so an offer never replaces the ongoing notification.
         */
        private const val NOTIF_ID = 42
        private const val OFFER_NOTIF_ID = 43
    }
}
