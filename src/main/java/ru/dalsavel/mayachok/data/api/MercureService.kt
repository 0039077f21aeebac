package ru.dalsavel.mayachok.data.api

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import ru.dalsavel.mayachok.utils.ServerConfig

// === КОНСТАНТЫ ===
private const val READ_TIMEOUT_SECONDS = 120L

/**
 * Both callbacks run through the main-thread scope, never directly on the OkHttp thread that
 * delivers the event.
 */
class MercureService(
    private val onStatusUpdate: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later retries and
     * callbacks can still start.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var eventSource: EventSource? = null
    private var retryJob: Job? = null
    /**
     * Counts reconnect rounds since the last open or event. It grows only after a retry's delay,
     * and onOpen and onEvent set it back to zero.
     */
    private var retryCount = 0

    fun subscribe(userId: Int) {
        val topic = ServerConfig.getUserStatusTopic(userId)
        val url = "${ServerConfig.MERCURE_HUB_URL}?topic=$topic"

        val client = OkHttpClient.Builder()
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(url)
            .build()

        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                Log.d(TAG, "✅ Подключено к Mercure: $topic")
                retryCount = 0
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                Log.d(TAG, "📩 Событие: $data")
                retryCount = 0
                scope.launch {
                    onStatusUpdate(data)
                }
            }

            // A normal close from the hub is treated like a failure and also schedules a
            // reconnect.
            override fun onClosed(eventSource: EventSource) {
                Log.d(TAG, "⏸️ Соединение закрыто")
                scheduleReconnect(userId)
            }

            // Every failure of the followed source schedules a reconnect; a null throwable counts
            // as a real failure.
            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // A source that disconnect has cancelled is no longer followed
                if (eventSource !== this@MercureService.eventSource) return
                // A read timeout (no event for 120 s) ends the stream as well
                val isTimeout = t?.message?.contains("timeout") == true
                if (isTimeout) {
                    Log.w(TAG, "⏱️ Таймаут, переподключение")
                    scheduleReconnect(userId)
                    return
                }

                Log.e(TAG, "❌ Ошибка: ${t?.message} (код: ${response?.code})")
                scheduleReconnect(userId)
            }
        }

        // The earlier source is cancelled before it is replaced, so the service follows a single
        // stream.
        eventSource?.cancel()
        eventSource = EventSources.createFactory(client).newEventSource(request, listener)
        Log.d(TAG, "📡 Подписка создана: $topic")
    }

    private fun scheduleReconnect(userId: Int) {
        // Ten retries in a row with no open or event between them end the attempts: the error
        // callback fires and no reconnect is scheduled.
        if (retryCount >= MAX_RETRIES) {
            scope.launch {
                onError("Не удалось подключиться к Mercure")
            }
            return
        }

        // Cancelling the earlier job keeps at most one retry pending, so a close and a failure
        // that arrive together lead to one resubscribe.
        retryJob?.cancel()
        retryJob = scope.launch {
            // The delay grows linearly: 3000 ms when retryCount is 0, 15000 ms when it is 4, and
            // 30000 ms for the tenth attempt.
            val delayMs = BASE_DELAY_MS * (retryCount + 1)
            Log.w(TAG, "🔄 Повторная попытка через ${delayMs}мс (${retryCount + 1}/$MAX_RETRIES)")
            delay(delayMs)
            // Incrementing before subscribe lets the new source's onOpen reset the counter to
            // zero.
            retryCount++
            subscribe(userId)
        }
    }

    fun disconnect() {
        Log.d(TAG, "🚪 Отключение")
        // Cancelling the retry job first stops a pending retry from resubscribing after
        // disconnect; clearing the source before its cancel lets onFailure ignore that cancel.
        retryJob?.cancel()
        val source = eventSource
        eventSource = null
        source?.cancel()
    }

    companion object {
        private const val TAG = "MercureService"
        private const val BASE_DELAY_MS = 3000L
        private const val MAX_RETRIES = 10
    }
}
