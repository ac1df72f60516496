package org.lanvotia.taxi.driver.data

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.lanvotia.taxi.driver.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The app's one way to the taxi API. The base URL is BuildConfig.TAXI_API_BASE unless the system
 * property "taxi.api.base" points it at another server. Every call carries the saved token.
 */
object Repo {
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var tokens: TokenStore
    lateinit var api: TaxiApi
        private set

    fun init(context: Context) {
        tokens = TokenStore(context.applicationContext)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = tokens.token
            val req = chain.request()
            chain.proceed(if (token == null) req else req.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
        api = Retrofit.Builder()
            .baseUrl(System.getProperty("taxi.api.base") ?: BuildConfig.TAXI_API_BASE)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TaxiApi::class.java)
    }

    fun isLoggedIn() = tokens.token != null

    /** Keeps the token of a sign-in for every later call. */
    fun saveToken(token: String) { tokens.token = token }

    fun logout() = tokens.clear()

    /** The "error" text of a failed answer's body, or null when it has none. */
    fun errorText(body: ResponseBody?): String? = runCatching {
        json.parseToJsonElement(body!!.string()).jsonObject["error"]?.jsonPrimitive?.content
    }.getOrNull()
}
