/*
 * Picks the driver's home screen from the view model's single state value and sends user actions
 * back to the view model. A finished trip outranks an active trip, which outranks an incoming
 * offer, and each of these replaces the home layout. The tabbed scaffold appears only when all
 * three are null. The bottom bar and the content both read ui.tab, so setTab changes the
 * highlighted item and the body together.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import org.lanvotia.taxi.driver.R

/**
 * Reading vm.state through collectAsState recomposes this screen on every new state, so a done,
 * activeOrder or offer value swaps the screen at once.
 */
@Composable
fun DriverHome(vm: DriverViewModel) {
    val ui by vm.state.collectAsState()

    // A finished trip, an active trip and an incoming offer each take over the whole screen
    ui.done?.let { d ->
        TripDoneScreen(d, ui.today.earnings, ui.today.trips) { vm.dismissDone() }
        // Returning here ends this composition pass, so a state holding both done and activeOrder
        // shows only the trip summary; the order of these checks sets that priority.
        return
    }
    ui.activeOrder?.let { o ->
        ActiveTripScreen(vm = vm, order = o)
        return
    }
    ui.offer?.let { o ->
        IncomingOrderScreen(offer = o, isBusy = ui.busy, onAccept = { vm.acceptOffer(o.id) }, onDecline = { vm.declineOffer(o.id) })
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each item shows a filled icon when its tab is selected and an outlined one
                // otherwise; the icons pass null as content description, so only the text label
                // names the tab.
                NavigationBarItem(
                    selected = ui.tab == HomeTab.ORDERS, onClick = { vm.setTab(HomeTab.ORDERS) },
                    icon = { Icon(if (ui.tab == HomeTab.ORDERS) Icons.Filled.DirectionsCar else Icons.Outlined.DirectionsCar, null) },
                    label = { Text(stringResource(R.string.nav_orders)) }
                )
                NavigationBarItem(
                    selected = ui.tab == HomeTab.HISTORY, onClick = { vm.setTab(HomeTab.HISTORY) },
                    icon = { Icon(if (ui.tab == HomeTab.HISTORY) Icons.Filled.ReceiptLong else Icons.Outlined.ReceiptLong, null) },
                    label = { Text(stringResource(R.string.nav_orders_history)) }
                )
                NavigationBarItem(
                    selected = ui.tab == HomeTab.PROFILE, onClick = { vm.setTab(HomeTab.PROFILE) },
                    icon = { Icon(if (ui.tab == HomeTab.PROFILE) Icons.Filled.Person else Icons.Outlined.Person, null) },
                    label = { Text(stringResource(R.string.nav_profile)) }
                )
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (ui.tab) {
                HomeTab.ORDERS -> OrdersScreen(vm)
                // Unlike the other two tabs, HistoryScreen is given no view model.
                HomeTab.HISTORY -> HistoryScreen()
                HomeTab.PROFILE -> ProfileScreen(vm)
            }
        }
    }
}
