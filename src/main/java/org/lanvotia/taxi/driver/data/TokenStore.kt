/*
 * Persists a single token in app-private shared preferences; the getter yields null when nothing
 * is stored.
 */
package org.lanvotia.taxi.driver.data

import android.content.Context

class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("lanvotia_taxi_driver", Context.MODE_PRIVATE)
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().also { if (v == null) it.remove("token") else it.putString("token", v) }.apply() }
    fun clear() { prefs.edit().clear().apply() }
}
