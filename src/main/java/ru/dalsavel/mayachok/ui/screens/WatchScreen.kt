/*
 * Shows one observed user's current status full-screen and keeps it up to date. The status is
 * fetched through StatusRepository on the IO dispatcher and stored in remembered state, which is
 * drawn as a loading view, an error view or a colored status view. A MercureService subscription
 * reloads the status on every pushed update, and a coroutine loop refreshes the elapsed-time line
 * once a minute. Lifecycle events control both: resume bumps a counter that restarts the
 * load-and-subscribe effect and restarts the timer, pause stops the timer, and disposal
 * disconnects and cancels everything. The top-level helpers at the end repeat the elapsed-time,
 * load and timer-stop logic over MutableState holders passed in as arguments.
 */
package ru.dalsavel.mayachok.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsavel.mayachok.data.api.MercureService
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository
import ru.dalsavel.mayachok.utils.formatTime
import ru.dalsavel.mayachok.utils.getTimeAgo

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchScreen(
    observedUserId: Int,
    onSettingsClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered, so one repository instance, built from the current context, survives
    // recomposition.
    val statusRepository = remember { StatusRepository(context) }
    
    var currentStatus by remember { mutableStateOf<Status?>(null) }
    var statusTime by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Kept in state so that the next run of the LaunchedEffect can disconnect the previous
    // subscription before opening a new one.
    var mercureService by remember { mutableStateOf<MercureService?>(null) }
    // This counter has no displayed value. It is only a key of the LaunchedEffect below, so each
    // increment restarts the effect's load and resubscribe.
    var refreshTrigger by remember { mutableIntStateOf(0) }
    
    // Состояние для времени "прошло с..."
    var timeAgoText by remember { mutableStateOf("") }
    // Remembered, so the handle to the running job outlives recomposition and stopTimer, on pause
    // and on dispose, reaches it.
    var updateJob by remember { mutableStateOf<Job?>(null) }
    
    // Функция обновления времени
    fun updateTimeAgo() {
        // A null statusTime yields an empty string, which hides the elapsed-time row. An exact
        // "только что" result is rewritten, and any other result X becomes "прошло X".
        timeAgoText = statusTime?.let { 
            val timeAgo = getTimeAgo(it)
            if (timeAgo == "только что") "обновлено только что" else "прошло $timeAgo"
        } ?: ""
    }
    
    // Загрузка статуса наблюдаемого пользователя
    suspend fun loadStatus() {
        // Set before the IO call, so the when below shows the spinner instead of the previous
        // status during every reload, whether the reload comes from the effect, a Mercure push or
        // the retry button.
        isLoading = true
        
        // Suspends the caller while the repository runs on IO. The state writes that follow run
        // back on the caller's context.
        val result = withContext(Dispatchers.IO) {
            statusRepository.getUserStatus(observedUserId)
        }
        
        // On success the error is cleared, so the screen falls through to the status view. On
        // failure the old status stays in state but is hidden, because the error branch is checked
        // first.
        result.onSuccess { data ->
            Log.d("WatchScreen", "✅ Статус загружен: ${data.currentStatus?.name}")
            
            currentStatus = data.currentStatus
            statusTime = data.statusTime
            errorMessage = null
            
            // Обновляем время после загрузки
            updateTimeAgo()
        }.onFailure { error ->
            errorMessage = error.message ?: "Ошибка загрузки статуса"
        }
        
        // Reset on both the success path and the failure path, so a failed load still leaves the
        // spinner.
        isLoading = false
    }
    
    // Функция запуска таймера
    fun startTimer() {
        // Cancelling first keeps at most one loop alive, even though both ON_RESUME and the
        // LaunchedEffect call startTimer.
        updateJob?.cancel()
        updateJob = scope.launch {
            while (true) {
                // The first tick comes a full minute after start. The immediate value comes from
                // the updateTimeAgo call inside loadStatus.
                delay(60000) // 60 секунд
                updateTimeAgo()
            }
        }
    }
    
    // Функция остановки таймера
    fun stopTimer() {
        updateJob?.cancel()
        // Nulling the handle makes repeated stops, from pause and from both onDispose blocks,
        // harmless no-ops.
        updateJob = null
    }
    
    // Lifecycle Observer
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Each return to the foreground changes the effect key, so the status is
                    // reloaded and the subscription is rebuilt, not just resumed.
                    refreshTrigger++
                    // Запускаем таймер при возврате в приложение
                    startTimer()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Останавливаем таймер при уходе из приложения
                    stopTimer()
                }
                else -> {}
            }
        }
        // Registration is paired with removal in onDispose. Because the effect is keyed on
        // lifecycleOwner, a new owner gets a fresh observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopTimer()
        }
    }
    
    // Загрузка статуса и подписка на Mercure
    LaunchedEffect(observedUserId, refreshTrigger) {
        // Загружаем статус
        loadStatus()
        
        // Запускаем таймер
        startTimer()
        
        // Disconnecting before creating a new service prevents restarts of this effect from
        // leaving two live subscriptions.
        mercureService?.disconnect()
        
        // The update payload is ignored, and every push triggers a full reload. The callback is
        // not suspending, so the reload is launched in the composition-bound scope, which is
        // cancelled when the screen leaves composition.
        val service = MercureService(
            onStatusUpdate = { _ ->
                scope.launch {
                    loadStatus()
                }
            },
            onError = { error ->
                Log.e("WatchScreen", "Mercure error: $error")
                errorMessage = "Нет соединения с сервером"
            }
        )
        
        service.subscribe(observedUserId)
        // Stored only after subscribe returns, so a later run disconnects this exact instance.
        mercureService = service
    }
    
    // Очистка при уничтожении
    DisposableEffect(Unit) {
        // With a Unit key, this block runs only when the screen leaves composition. It is the only
        // place, besides the next effect restart, where the Mercure connection is closed.
        onDispose {
            mercureService?.disconnect()
            stopTimer()
        }
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    TextButton(onClick = onSettingsClick) {
                        Text("Настройки")
                    }
                }
            )
        }
    ) { paddingValues ->
        when {
            // Branch order sets priority: loading beats error, and error beats status. A pushed
            // reload therefore briefly replaces even an error screen with the spinner.
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Загрузка статуса...")
                    }
                }
            }
            
            errorMessage != null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = errorMessage!!,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.error
                        )
                        Button(onClick = { 
                            scope.launch {
                                // Retry reruns only the fetch. The Mercure subscription and the
                                // timer are left as they are.
                                loadStatus()
                            }
                        }) {
                            Text("Повторить")
                        }
                    }
                }
            }
            
            else -> {
                // The status carries its background as a color string, which is parsed by the
                // platform Color class and wrapped into a Compose Color. With no status, the theme
                // background is used.
                val backgroundColor = if (currentStatus != null) {
                    androidx.compose.ui.graphics.Color(
                        android.graphics.Color.parseColor(currentStatus!!.bgColor)
                    )
                } else {
                    MaterialTheme.colorScheme.background
                }
                
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .background(backgroundColor),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Основная строка: название статуса
                        Text(
                            text = currentStatus?.name ?: "Статус не установлен",
                            color = if (currentStatus != null) {
                                // The text color comes from the status's color string in the same
                                // way, with onSurface as the fallback when there is no status.
                                androidx.compose.ui.graphics.Color(
                                    android.graphics.Color.parseColor(currentStatus!!.color)
                                )
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                            fontSize = 36.sp,
                            fontWeight = FontWeight.Bold
                        )
                        
                        // Время установки
                        Text(
                            text = statusTime?.let { "\uD83D\uDD50 ${formatTime(it)}" } ?: "время установки не известно",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            fontSize = 14.sp
                        )
                        
                        // "Прошло..." - показываем только если есть время
                        if (timeAgoText.isNotEmpty()) {
                            // This row shows only when updateTimeAgo produced text, which requires
                            // a known statusTime.
                            Text(
                                text = timeAgoText,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

// WatchScreen's local functions, for the state holders of WatchScreenStatusLoad*.kt and the
// disposables.

internal fun updateTimeAgo(timeAgoText: MutableState<String>, statusTime: String?) {
    // Same mapping as the local updateTimeAgo, but the result is written through a caller-owned
    // holder.
    timeAgoText.value = statusTime?.let {
        val timeAgo = getTimeAgo(it)
        if (timeAgo == "только что") "обновлено только что" else "прошло $timeAgo"
    } ?: ""
}

/**
 * Same flow as the local loadStatus, minus the log line. Every piece of state is read and written
 * through the holders passed in, so the caller owns the state.
 */
internal suspend fun loadStatus(
    isLoading: MutableState<Boolean>,
    statusRepository: StatusRepository,
    observedUserId: Int,
    currentStatus: MutableState<Status?>,
    statusTime: MutableState<String?>,
    errorMessage: MutableState<String?>,
    timeAgoText: MutableState<String>
) {
    isLoading.value = true
    val result = withContext(Dispatchers.IO) {
        statusRepository.getUserStatus(observedUserId)
    }
    result.onSuccess { data ->
        currentStatus.value = data.currentStatus
        statusTime.value = data.statusTime
        errorMessage.value = null
        // Reads the statusTime value just assigned above, so the elapsed text matches the freshly
        // loaded time.
        updateTimeAgo(timeAgoText, statusTime.value)
    }.onFailure { error ->
        errorMessage.value = error.message ?: "Ошибка загрузки статуса"
    }
    isLoading.value = false
}

/**
 * Cancels the job held in the holder and clears the holder, so a later call with the same holder
 * does nothing.
 */
internal fun stopTimer(updateJob: MutableState<Job?>) {
    updateJob.value?.cancel()
    updateJob.value = null
}
