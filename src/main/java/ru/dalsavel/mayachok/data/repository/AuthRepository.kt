/*
 * Signs a user in through the Retrofit API service and keeps the returned token in TokenManager,
 * which the other two calls read and clear. Of these calls, only login stores a token, and it does
 * so before reporting success. Non-2xx replies and thrown exceptions end up as failed Results
 * carrying an IOException.
 */
package ru.dalsavel.mayachok.data.repository

import android.content.Context
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import ru.dalsavel.mayachok.data.api.LoginRequest
import ru.dalsavel.mayachok.data.api.RetrofitClient
import ru.dalsavel.mayachok.data.local.TokenManager

/**
 * Every outcome is returned as a Result; network and parsing exceptions are caught and wrapped in
 * IOException, so callers never see a throw from login; only the caller's own cancellation passes.
 */
class AuthRepository(private val context: Context) {

    private val retrofitClient = RetrofitClient(context)
    private val apiService = retrofitClient.getApiService()
    private val tokenManager = TokenManager(context)

    suspend fun login(email: String, password: String): Result<String> {
        return try {
            val response = apiService.login(LoginRequest(email, password))
            // Both a 2xx code and a non-null body are required, so a 204 with no body falls into
            // the error branch and gets the generic message with 204 in it.
            if (response.isSuccessful && response.body() != null) {
                val token = response.body()!!.token
                // The token is saved before success is returned; if saving throws, the catch below
                // turns it into a failure.
                tokenManager.saveToken(token)
                Result.success(token)
            } else {
                // Only 401 and 422 get fixed messages; any other code, such as 500, is embedded in
                // the generic one.
                val errorMsg = when (response.code()) {
                    401 -> "Неверный email или пароль"
                    422 -> "Проверьте правильность введённых данных"
                    else -> "Ошибка сервера: ${response.code()}"
                }
                Result.failure(IOException(errorMsg))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(IOException("Ошибка соединения: ${e.message}"))
        }
    }

    suspend fun isAuthenticated(): Boolean {
        return tokenManager.hasValidToken()
    }

    suspend fun logout() {
        tokenManager.clearToken()
    }
}
