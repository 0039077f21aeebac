/*
 * Sets the user's status by slug through the repository. It then either stores the returned
 * status, refreshes the Glance widget and logs, or records the error message.
 */
package ru.dalsavel.mayachok.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository
import ru.dalsavel.mayachok.widget.MayakGlanceWidget

internal suspend fun updateStatus(
    statusRepository: StatusRepository,
    status: Status,
    isUpdating: MutableState<Boolean>,
    context: Context,
    currentStatus: MutableState<Status?>,
    errorMessage: MutableState<String?>
) {
    // Held for the whole call, so StatusClickAction drops taps meanwhile.
    isUpdating.value = true
    val result = statusRepository.setStatus(status.slug)
    result.onSuccess { updatedStatus ->
        // Немедленно обновляем локальное состояние
        currentStatus.value = updatedStatus
        // Обновляем виджет
        try {
            // Widget errors are caught and only logged, so they neither undo the status change nor
            // reach errorMessage.
            MayakGlanceWidget.updateWidget(context)
        } catch (e: Exception) {
            Log.e("BeaconScreen", "Ошибка обновления виджета", e)
        }
        // The returned status may be null, and then the log prints null.
        Log.d("BeaconScreen", "Статус обновлён: ${updatedStatus?.name}")
    }.onFailure { error ->
        errorMessage.value = error.message
    }
    isUpdating.value = false
}
