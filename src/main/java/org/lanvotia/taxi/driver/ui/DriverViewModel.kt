/*
 * Keeps one UiState flow for the driver screens, fed by collectors on LiveState that start in init
 * and run for the ViewModel's lifetime. User actions, such as sign-in routing, going online,
 * settings, offers and trip steps, call Repo.api in viewModelScope and copy the result into the
 * state. Failures mostly set an error string or the offline flag rather than throwing. A trip step
 * that fails is queued in OfflineStore and applied with a locally derived status. While `done` is
 * set, poll updates and the active order from `me` do not replace the completion screen.
 */
package org.lanvotia.taxi.driver.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.lanvotia.taxi.driver.data.Driver
import org.lanvotia.taxi.driver.data.OfflineStore
import org.lanvotia.taxi.driver.data.OnlineReq
import org.lanvotia.taxi.driver.data.OrderIdReq
import org.lanvotia.taxi.driver.data.PollResp
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.data.SettingsReq
import org.lanvotia.taxi.driver.data.TripOrder
import org.lanvotia.taxi.driver.data.TripReq
import org.lanvotia.taxi.driver.location.DriverForegroundService
import org.lanvotia.taxi.driver.location.LiveState
import org.lanvotia.taxi.driver.location.Loc
import org.lanvotia.taxi.driver.location.LocationProvider

class DriverViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Every update is a read-copy-write of _state.value, so each writer keeps the fields it does
     * not touch.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val location = LocationProvider(app)
    private val offline = OfflineStore(app)

    /** Подписка на состояние из LiveState. */
    init {
        viewModelScope.launch {
            // A null poll is skipped, so stopService clearing LiveState.poll does not wipe the
            // offer or order already shown.
            LiveState.poll.collect { p ->
                if (p == null) return@collect
                if (_state.value.done != null) return@collect // не перетирать экран завершения
                _state.value = _state.value.copy(offer = p.offer, activeOrder = p.order)
                refreshRoute(p.order, LiveState.lastLoc.value)
            }
        }
        viewModelScope.launch { LiveState.online.collect { o -> _state.value = _state.value.copy(online = o) } }
        viewModelScope.launch {
            // Each location update goes through refreshRoute, and most of them return early
            // because the rounded position cell has not changed.
            LiveState.lastLoc.collect { loc -> refreshRoute(_state.value.activeOrder, loc) }
        }
        viewModelScope.launch {
            LiveState.meter.collect { m -> _state.value = _state.value.copy(meters = m.meters, localPrice = m.price) }
        }
        viewModelScope.launch {
            // pendingCount is re-read from the OfflineStore queue each time the offline flag is
            // emitted.
            LiveState.offline.collect { off ->
                _state.value = _state.value.copy(offline = off, pendingCount = offline.queue().size)
            }
        }
        // Runs after the collectors are launched, so LiveState values that are already present
        // reach the state first.
        bootstrap()
    }

    /**
     * Empty means no order; it is reset when the order becomes null so the next order always
     * fetches.
     */
    private var routeKey = ""

    /** Геометрия маршрута водителю. */
    private fun refreshRoute(o: TripOrder?, from: Loc?) {
        if (o == null) {
            routeKey = ""
            _state.value = _state.value.copy(toPickupGeometry = null, tripGeometry = null)
            return
        }
        // Any status other than "in_progress" counts as the drive to the passenger, including
        // "arrived".
        val toPickup = o.status != "in_progress"
        // Перезапрашиваем маршрут, когда сменился заказ, этап (к пассажиру/поездка),
        // либо водитель заметно сдвинулся.
        val key = listOf(o.id, toPickup, from?.let { Math.round(it.lat * 1000) }, from?.let { Math.round(it.lng * 1000) }).toString()
        if (key == routeKey) return
        // The key is stored before the request runs, so a repeat call with the same key sends
        // nothing. A failed request also keeps the key, so it is not retried until the order,
        // stage or position cell changes. A reply that arrives after the key has changed is dropped.
        routeKey = key
        viewModelScope.launch {
            if (toPickup) {
                if (from != null) {
                    val res = runCatching {
                        Repo.api.route(from.lat, from.lng, o.pickup.lat, o.pickup.lng)
                    }.getOrNull()
                    if (routeKey == key) _state.value = _state.value.copy(toPickupGeometry = res?.geometry, tripGeometry = null)
                } else {
                    // Позиция водителя ещё неизвестна — маршрут пассажира pickup→dropoff.
                    val dest = o.dropoff
                    // Without a dropoff no request is sent and tripGeometry becomes null.
                    val res = if (dest != null) runCatching {
                        Repo.api.route(o.pickup.lat, o.pickup.lng, dest.lat, dest.lng)
                    }.getOrNull() else null
                    if (routeKey == key) _state.value = _state.value.copy(toPickupGeometry = null, tripGeometry = res?.geometry)
                }
            } else {
                // Во время поездки — маршрут до dropoff. Старт берём
                // от водителя, если уже известен, иначе — от точки посадки.
                val dest = o.dropoff ?: return@launch
                val start = from ?: Loc(o.pickup.lat, o.pickup.lng, null)
                val res = runCatching {
                    Repo.api.route(start.lat, start.lng, dest.lat, dest.lng)
                }.getOrNull()
                if (routeKey == key) _state.value = _state.value.copy(toPickupGeometry = null, tripGeometry = res?.geometry)
            }
        }
    }

    fun bootstrap() {
        viewModelScope.launch {
            // Cities and car makes are loaded even when signed out, presumably for the
            // registration screen.
            if (!Repo.isLoggedIn()) { _state.value = _state.value.copy(route = Route.AUTH); loadCities(); return@launch }
            refreshMe()
            loadCities()
        }
    }

    private suspend fun loadCities() {
        // The two loads are independent; a failed one leaves the earlier list in place.
        runCatching { Repo.api.config() }.getOrNull()?.let { _state.value = _state.value.copy(cities = it.cities) }
        runCatching { Repo.api.cars() }.getOrNull()?.let { _state.value = _state.value.copy(makes = it.makes) }
    }

    suspend fun refreshMe() {
        val r = runCatching { Repo.api.me() }.getOrNull()
        // A 401 signs out as logout() does: the service stops and the state goes back to a fresh
        // UiState, keeping only the loaded cities.
        if (r?.code() == 401) { logout(); return }
        val me = r?.body()
        if (me == null) { // сеть/сервер — остаёмся, но помечаем вне связи
            // An existing driver keeps the current route. Otherwise HOME is used, because without
            // a reply there is nothing to decide approval from.
            _state.value = _state.value.copy(route = if (_state.value.driver != null) _state.value.route else Route.HOME, offline = true)
            return
        }
        // A reply with no driver signs out but, unlike logout(), keeps the rest of the state.
        val driver = me.driver ?: run { stopService(); Repo.logout(); _state.value = _state.value.copy(route = Route.AUTH); return }
        // online is ORed with the local flag, so a server false never turns off an online state
        // already set here. While `done` is set, activeOrder is forced to null; otherwise the
        // server's order is used, falling back to the current one. Empty classes or tariffs keep
        // the earlier lists.
        _state.value = _state.value.copy(
            route = if (driver.status == "approved") Route.HOME else Route.PENDING,
            driver = driver, online = me.online || _state.value.online, today = me.today,
            activeOrder = if (_state.value.done == null) me.activeOrder ?: _state.value.activeOrder else null,
            classes = me.classes.ifEmpty { _state.value.classes }, allowedTariffs = me.allowedTariffs.ifEmpty { _state.value.allowedTariffs },
            offline = false,
        )
        refreshRoute(_state.value.activeOrder, LiveState.lastLoc.value)
    }

    /** Переход к экрану регистрации. */
    fun goRegister() { _state.value = _state.value.copy(route = Route.REGISTER, error = null) }
    fun goAuth() { _state.value = _state.value.copy(route = Route.AUTH, error = null) }
    fun setTab(t: HomeTab) { _state.value = _state.value.copy(tab = t) }
    /**
     * Only the status "approved" leads to HOME; any other status goes to PENDING.
     */
    fun onLoggedIn(driver: Driver) { _state.value = _state.value.copy(route = if (driver.status == "approved") Route.HOME else Route.PENDING, driver = driver, error = null) }

    fun logout() { stopService(); Repo.logout(); _state.value = UiState(route = Route.AUTH, cities = _state.value.cities) }

    // ── смена ──
    fun toggleOnline(target: Boolean) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            try {
                // An unknown location is sent as null coordinates and heading.
                val loc = location.current()
                val r = Repo.api.online(OnlineReq(target, loc?.lat, loc?.lng, loc?.heading))
                // Only NOT_APPROVED gets a local message; any other error text comes straight from
                // the server.
                if (!r.ok) { _state.value = _state.value.copy(busy = false, error = if (r.error == "NOT_APPROVED") "Аккаунт ещё не одобрен" else r.error); return@launch }
                // The foreground service changes only after the server has accepted the new state.
                if (target) startService() else stopService()
                _state.value = _state.value.copy(online = target, busy = false)
            } catch (e: Exception) {
                // Any exception, including a location failure, is reported as a connection
                // problem, and `online` stays unchanged.
                _state.value = _state.value.copy(busy = false, error = "Нет связи — попробуйте ещё раз")
            }
        }
    }

    private fun startService() {
        val app = getApplication<Application>()
        app.startForegroundService(Intent(app, DriverForegroundService::class.java))
    }
    private fun stopService() {
        val app = getApplication<Application>()
        app.stopService(Intent(app, DriverForegroundService::class.java))
        // Clearing poll stops LiveState from carrying a stale offer or order into the next shift.
        LiveState.poll.value = null
    }

    /** Сохраняет настройки водителя на сервере. */
    fun updateSettings(
        intercity: Boolean? = null,
        lanvotia: Boolean? = null,
        acceptedTariffs: List<String>? = null,
    ) {
        viewModelScope.launch {
            val r = runCatching {
                Repo.api.settings(SettingsReq(
                    acceptsIntercity = intercity,
                    acceptsLanvotia = lanvotia,
                    acceptedTariffs = acceptedTariffs,
                ))
            }.getOrNull()
            // An exception and ok=false end in the same message.
            if (r?.ok == true) {
                _state.value = _state.value.copy(
                    driver = _state.value.driver?.copy(
                        paymentMethods = r.paymentMethods,
                        acceptsIntercity = r.acceptsIntercity,
                        tariffClass = r.tariffClass,
                        acceptedTariffs = r.acceptedTariffs,
                    ),
                    allowedTariffs = r.allowedTariffs.ifEmpty { _state.value.allowedTariffs },
                )
            } else _state.value = _state.value.copy(error = "Не удалось сохранить — нет связи")
        }
    }

    // ── заказы ──
    fun acceptOffer(orderId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            val r = runCatching { Repo.api.accept(OrderIdReq(orderId)) }.getOrNull()
            if (r?.ok == true && r.order != null) {
                // Pushing the order into LiveState makes the poll collector emit it at once. That
                // collector also sets offer to the null offer of this PollResp.
                LiveState.poll.value = PollResp(online = true, order = r.order) // сразу в UI
                _state.value = _state.value.copy(offer = null, activeOrder = r.order, busy = false)
            } else {
                // Any failure, including a network error, is shown as the order being taken.
                _state.value = _state.value.copy(offer = null, busy = false, error = "Заказ уже занят")
            }
        }
    }

    fun declineOffer(orderId: String) {
        viewModelScope.launch {
            // The decline result is ignored, and the offer is cleared either way.
            runCatching { Repo.api.decline(OrderIdReq(orderId)) }
            _state.value = _state.value.copy(offer = null)
        }
    }

    fun tripAction(action: String) {
        val o = _state.value.activeOrder ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            val loc = location.current()
            // The start time is stored locally before the request, so the store has it even when
            // the request fails.
            if (action == "start") offline.markStarted(o.id, System.currentTimeMillis())
            val meters = offline.meters(o.id)
            // Meters are sent only for metered orders; the server gets null otherwise.
            val req = TripReq(o.id, action, loc?.lat, loc?.lng, if (o.metered) meters else null)
            val r = runCatching { Repo.api.trip(req) }.getOrNull()
            if (r?.ok == true) {
                // Server fields fall back to the order's own values. For example, earned=null with
                // price 250 gives 250, and distanceM=0 uses o.distanceM. The last argument true
                // marks the result as confirmed by the server.
                val done = if (action == "complete") TripDone(r.earned ?: o.price, r.waitingFee, if (r.distanceM > 0) r.distanceM else o.distanceM, r.method ?: o.paymentMethod, true) else null
                // Only a "start" with a positive waiting fee changes the order before it is
                // stored.
                val order = if (action == "start" && r.waitingFee > 0.0) o.copy(waitingFee = r.waitingFee) else o
                finishAction(action, order, r.status, done)
                // After "complete", activeOrder is null, so this call clears both geometries.
                refreshRoute(_state.value.activeOrder, location.current())
            } else { // офлайн — копим в очередь
                // The step is queued with the meters read before the request, to be sent later.
                offline.enqueue(OfflineStore.Pending(o.id, action, loc?.lat, loc?.lng, meters))
                _state.value = _state.value.copy(offline = true, pendingCount = offline.queue().size)
                val status = localNextStatus(action, o.status)
                // A metered price takes the higher of the local meter and the order's meter. For
                // example, localPrice 320 against meter 300 gives 320. The flag false marks an
                // unconfirmed result.
                val done = if (action == "complete") TripDone(if (o.metered) maxOf(_state.value.localPrice, o.meter?.price ?: 0.0) else o.price, o.waitingFee, if (o.metered) meters.toInt() else o.distanceM, o.paymentMethod, false) else null
                finishAction(action, o, status, done)
            }
        }
    }

    private suspend fun finishAction(action: String, o: TripOrder, newStatus: String?, done: TripDone? = null) {
        if (action == "complete") {
            // On completion the trip's local data is cleared, and LiveState gets an empty order.
            // refreshMe then runs while `done` is already set, so it cannot bring the order back.
            offline.clearTrip(o.id)
            _state.value = _state.value.copy(activeOrder = null, busy = false, meters = 0.0, localPrice = 0.0, done = done)
            LiveState.poll.value = PollResp(online = true, order = null)
            refreshMe()
        } else {
            // A null status from the server keeps the order's current status.
            _state.value = _state.value.copy(activeOrder = o.copy(status = newStatus ?: o.status), busy = false)
        }
    }

    private fun localNextStatus(action: String, cur: String): String? = when (action) {
        "arrived" -> "arrived"; "start" -> "in_progress"; else -> cur
    }

    /**
     * Clearing `done` lets poll updates and refreshMe set the active order again.
     */
    fun dismissDone() { _state.value = _state.value.copy(done = null) }
    fun clearError() { _state.value = _state.value.copy(error = null) }
}
