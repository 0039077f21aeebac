/*
 * Wraps the status endpoints of the API (listing all statuses, reading, setting or deleting the
 * caller's own status, and reading one user's) into Result values. Every call goes straight to the
 * service built once per instance, with no caching or shared mutable state, so the calls can be
 * made in any order. Success needs a 2xx reply with a non-null body, except in deleteMyStatus,
 * which checks only the code. Any other reply becomes an IOException carrying the HTTP code, and a
 * thrown exception becomes one carrying its message.
 */
package ru.dalsavel.mayachok.data.repository

import android.content.Context
import java.io.IOException
import ru.dalsavel.mayachok.data.api.RetrofitClient
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.model.UserData

class StatusRepository(private val context: Context) {

    private val retrofitClient = RetrofitClient(context)
    private val apiService = retrofitClient.getApiService()

    suspend fun getAllStatuses(): Result<List<Status>> {
        return try {
            val response = apiService.getStatuses()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.data)
            } else {
                Result.failure(IOException("Ошибка загрузки статусов: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(IOException("Ошибка соединения: ${e.message}"))
        }
    }

    suspend fun getMyCurrentStatus(): Result<Status?> {
        return try {
            val response = apiService.getMyStatus()
            if (response.isSuccessful && response.body() != null) {
                // The body is non-null here, but its status field may be null, so success can
                // carry null.
                Result.success(response.body()!!.status)
            } else {
                Result.failure(IOException("Ошибка загрузки статуса: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(IOException("Ошибка соединения: ${e.message}"))
        }
    }

    suspend fun setStatus(statusSlug: String): Result<Status?> {
        return try {
            // The slug goes out as a single-entry map keyed "status"; an empty slug is still sent
            // and left for the server to judge.
            val body = mapOf("status" to statusSlug)
            val response = apiService.setMyStatus(body)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.status)
            } else {
                // Only 400 and 404 get specific messages; for example, 500 falls to the else
                // branch with 500 in its text.
                val errorMsg = when (response.code()) {
                    400 -> "Не указан статус"
                    404 -> "Статус не найден"
                    else -> "Ошибка: ${response.code()}"
                }
                Result.failure(IOException(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(IOException("Ошибка соединения: ${e.message}"))
        }
    }

    suspend fun getUserStatus(userId: Int): Result<UserData> {
        return try {
            // userId is passed through unchecked, so an unknown id shows up as a failure carrying
            // whatever code the server returns.
            val response = apiService.getUserStatus(userId)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.data)
            } else {
                Result.failure(IOException("Ошибка загрузки пользователя: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(IOException("Ошибка соединения 123: ${e.message}"))
        }
    }

    suspend fun deleteMyStatus(): Result<Unit> {
        return try {
            val response = apiService.deleteMyStatus()
            // There is no body check here, so a 204 with an empty body counts as success.
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(IOException("Ошибка удаления статуса: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(IOException("Ошибка соединения: ${e.message}"))
        }
    }
}
