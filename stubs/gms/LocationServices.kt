// Stand-in for Google Play services' fused location provider (play-services-location). The real
// client needs the Google Play services app on the device, which Robolectric (this app's host here)
// does not have. Only the members the app calls are here; they answer with the device's last known
// location from Android's LocationManager. Task and CancellationToken are the real play-services-tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient(private val context: Context) {
    /** The newest last known fix of the GPS and network providers; null when there is none. */
    @Suppress("UNUSED_PARAMETER")
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> = try {
        val lm = context.getSystemService(LocationManager::class.java)
        Tasks.forResult(
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        )
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }
}
