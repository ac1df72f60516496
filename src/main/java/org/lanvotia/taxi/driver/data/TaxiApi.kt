/*
 * Declares the driver backend's HTTP calls for Retrofit to implement, from login and config
 * through dispatch, trips, wallet, documents and routing. Paths begin with a slash, so they
 * resolve from the host root of the base URL. Methods returning Response<T> expose the status and
 * error body, while the rest throw on a non-2xx status.
 */
package org.lanvotia.taxi.driver.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface TaxiApi {

    // --- auth ---
    @POST("/api/driver/register")
    suspend fun register(@Body body: RegisterReq): Response<RegisterResp>

    /**
     * Unlike loginVerify, a failed login comes back as a Response rather than an exception.
     */
    @POST("/api/driver/login")
    suspend fun login(@Body body: LoginReq): Response<LoginResp>

    @GET("/api/driver/me")
    suspend fun me(): Response<MeResp>

    // --- phone login code ---
    @POST("/api/driver/login/start")
    suspend fun loginStart(@Body body: PhoneReq): StartResp

    @POST("/api/driver/login/verify")
    suspend fun loginVerify(@Body body: VerifyReq): LoginResp

    // --- config: cars + tariffs ---
    @GET("/api/cars")
    suspend fun cars(): CarsResp

    @GET("/api/config")
    suspend fun config(): ConfigResp

    // --- state / dispatch ---
    @POST("/api/driver/online")
    suspend fun online(@Body body: OnlineReq): OnlineResp

    @POST("/api/driver/settings")
    suspend fun settings(@Body body: SettingsReq): SettingsResp

    /**
     * Polling uses POST so the PollReq body travels with each request.
     */
    @POST("/api/driver/poll")
    suspend fun poll(@Body body: PollReq): PollResp

    @POST("/api/driver/offer/accept")
    suspend fun accept(@Body body: OrderIdReq): OrderResp

    @POST("/api/driver/offer/decline")
    suspend fun decline(@Body body: OrderIdReq): OrderResp

    @POST("/api/driver/trip")
    suspend fun trip(@Body body: TripReq): TripActionResp

    // --- driver wallet + payouts ---
    @GET("/api/driver/wallet")
    suspend fun wallet(): WalletResp

    /**
     * Same path as wallet(), but POST; the Response wrapper keeps a rejected payout's status and
     * error body readable.
     */
    @POST("/api/driver/wallet")
    suspend fun requestPayout(@Body body: PayoutReq): Response<WalletResp>

    @GET("/api/driver/trips")
    suspend fun trips(): TripsResp

    // --- driver self-service: documents ---
    @GET("/api/driver/documents")
    suspend fun documents(): DocumentsResp

    /**
     * The unnamed file part takes its name and filename from the MultipartBody.Part itself; the
     * raw ResponseBody is left for the caller to read and close.
     */
    @Multipart
    @POST("/api/driver/documents")
    suspend fun uploadDocument(
        @Part("kind") kind: RequestBody,
        @Part file: MultipartBody.Part,
    ): Response<ResponseBody>

    /** Route between two points. */
    @GET("/api/geo/route")
    suspend fun route(
        @Query("from_lat") fromLat: Double,
        @Query("from_lng") fromLng: Double,
        @Query("to_lat") toLat: Double,
        @Query("to_lng") toLng: Double,
    ): RouteResp
}
