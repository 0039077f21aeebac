/*
 * Builds the ApiService from Retrofit over one OkHttp client, whose interceptor adds the stored
 * token to each request.
 */
package ru.dalsavel.mayachok.data.api

import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.utils.ServerConfig

/**
 * Sends the saved token as "Authorization: Bearer"; it is read per request, on OkHttp's thread.
 */
class RetrofitClient(context: Context) {
    /**
     * Built once per RetrofitClient, so every request this client makes reads the same token
     * store.
     */
    private val tokenManager = TokenManager(context)

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = runBlocking { tokenManager.getToken() }
            // OkHttp requests are immutable, so the header goes on a copy that is then sent in its
            // place.
            val request = chain.request().newBuilder()
            // An empty token, as before any login, sends the request with no Authorization header.
            if (token.isNotEmpty()) {
                request.header("Authorization", "Bearer $token")
            }
            chain.proceed(request.build())
        }
        .build()

    /**
     * Each call builds a new service on the shared client. The base URL is read at that moment, so
     * a later change to the server address affects only services built afterwards. The "/" is
     * there because Retrofit rejects a base URL that does not end in a slash.
     */
    fun getApiService(): ApiService = Retrofit.Builder()
        .baseUrl(ServerConfig.BASE_URL + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
