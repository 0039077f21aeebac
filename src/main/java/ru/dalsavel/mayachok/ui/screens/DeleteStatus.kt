/*
 * Deletes the user's status through the repository and copies the outcome into Compose state.
 */
package ru.dalsavel.mayachok.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

internal suspend fun deleteStatus(
    statusRepository: StatusRepository,
    isUpdating: MutableState<Boolean>,
    currentStatus: MutableState<Status?>,
    errorMessage: MutableState<String?>
) {
    // Raising the flag before the call makes StatusClickAction ignore taps while the delete is
    // pending.
    isUpdating.value = true
    val result = statusRepository.deleteMyStatus()
    // On success only the current status is cleared. On failure the error's message, which may be
    // null, goes to errorMessage.
    result.onSuccess {
        // Немедленно обновляем локальное состояние
        currentStatus.value = null
        Log.d("BeaconScreen", "Статус удалён")
    }.onFailure { error ->
        errorMessage.value = error.message
    }
    // Cleared after either outcome, so the cards become clickable again.
    isUpdating.value = false
}
