/*
 * Turns the fused client's one-shot high-accuracy location request into a suspend call returning a
 * nullable Loc.
 */
package org.lanvotia.taxi.driver.location

import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class LocationProvider(context: Context) {
    private val client = LocationServices.getFusedLocationProviderClient(context.applicationContext)

    /**
     * Returns null on failure or when no fix is available; heading is filled only when the fix has
     * a bearing.
     */
    suspend fun current(): Loc? = suspendCancellableCoroutine { cont ->
        val cts = CancellationTokenSource()
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { loc ->
                cont.resume(loc?.let { Loc(it.latitude, it.longitude, it.takeIf { l -> l.hasBearing() }?.bearing?.toDouble()) })
            }
            .addOnFailureListener { cont.resume(null) }
        // Coroutine cancellation cancels the pending request through its token.
        cont.invokeOnCancellation { cts.cancel() }
    }
}
