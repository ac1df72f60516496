/*
 * Sets up the driver app at launch and shows one screen chosen by the view model's route. It first
 * initialises Repo, creates the "orders" notification channel and, only on the first creation,
 * asks for location and notification permissions. It then builds the activity's DriverViewModel
 * and passes that one instance to every screen. The content collects vm.state, so each new route
 * recomposes to its matching screen.
 */
package org.lanvotia.taxi.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.ui.DriverHome
import org.lanvotia.taxi.driver.ui.DriverViewModel
import org.lanvotia.taxi.driver.ui.LoginScreen
import org.lanvotia.taxi.driver.ui.PendingScreen
import org.lanvotia.taxi.driver.ui.RegisterWizard
import org.lanvotia.taxi.driver.ui.Route
import org.lanvotia.taxi.driver.ui.theme.LanvotiaTaxiDriverTheme

/** The start: one screen per route of the driver's view model. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repo.api and its token store are lateinit, so this must run before any screen calls the
        // API. Every onCreate, including one after recreation, builds a new client.
        Repo.init(this)
        // Both the ongoing and the offer notification are posted to this channel.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("orders", getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH)
        )
        // The launcher has to be registered during onCreate, before the activity starts. Its
        // callback is empty, so a granted or refused permission is not acted on here.
        val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        // After a rotation or other recreation, savedInstanceState is non-null, so the permission
        // prompt is not shown again.
        if (savedInstanceState == null) permissions.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        ))
        // ViewModelProvider(this) hands back the same instance across configuration changes, so
        // the route and the screens' state survive recreation.
        val vm = ViewModelProvider(this)[DriverViewModel::class.java]
        setContent {
            LanvotiaTaxiDriverTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Each new state value recomposes this block, so changing the route in the
                    // view model is enough to switch screens.
                    val ui by vm.state.collectAsState()
                    when (ui.route) {
                        Route.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        Route.AUTH -> LoginScreen(vm)
                        Route.REGISTER -> RegisterWizard(vm)
                        Route.PENDING -> PendingScreen(vm)
                        Route.HOME -> DriverHome(vm)
                    }
                }
            }
        }
    }
}
