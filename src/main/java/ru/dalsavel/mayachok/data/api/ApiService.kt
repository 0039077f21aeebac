/*
 * Declares the Retrofit calls the app makes to its server to sign in and to read or change user
 * statuses. Each call suspends and returns the raw Response, so callers must check the HTTP code
 * and a possibly null body themselves.
 */
package ru.dalsavel.mayachok.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

import ru.dalsavel.mayachok.data.model.CurrentStatusResponse
import ru.dalsavel.mayachok.data.model.StatusListResponse
import ru.dalsavel.mayachok.data.model.UserResponse

interface ApiService {

    // 🔐 Аутентификация
    @POST("/api/login")
    suspend fun login(@Body credentials: LoginRequest): Response<AuthResponse>

    // 📊 Статусы
    @GET("/api/statuses")
    suspend fun getStatuses(): Response<StatusListResponse>

    // 👤 Профиль
    @GET("/api/me/status")
    suspend fun getMyStatus(): Response<CurrentStatusResponse>

    /**
     * The body is a plain string map, so its keys are not checked at compile time. Reading,
     * setting and removing the own status share one path and differ only in method.
     */
    @PUT("/api/me/status")
    suspend fun setMyStatus(@Body statusBody: Map<String, String>): Response<CurrentStatusResponse>

    @DELETE("/api/me/status")
    suspend fun deleteMyStatus(): Response<Unit>

    @GET("/api/users/{id}")
    suspend fun getUserStatus(@Path("id") userId: Int): Response<UserResponse>
}
