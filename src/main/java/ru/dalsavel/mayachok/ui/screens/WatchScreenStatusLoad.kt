/*
 * Loads the observed user's status through loadStatus, then refreshes the relative time text from
 * whatever statusTime holds afterwards.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.runtime.MutableState
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

internal suspend fun loadStatusAndUpdateTimeAgo(
    isLoading: MutableState<Boolean>,
    statusRepository: StatusRepository,
    observedUserId: Int,
    currentStatus: MutableState<Status?>,
    statusTime: MutableState<String?>,
    errorMessage: MutableState<String?>,
    timeAgoText: MutableState<String>
) {
    loadStatus(
        isLoading,
        statusRepository,
        observedUserId,
        currentStatus,
        statusTime,
        errorMessage,
        timeAgoText
    )
    // statusTime.value is read only after loadStatus returns, so this uses the value loadStatus
    // leaves behind, which may be null.
    updateTimeAgo(timeAgoText, statusTime.value)
}
