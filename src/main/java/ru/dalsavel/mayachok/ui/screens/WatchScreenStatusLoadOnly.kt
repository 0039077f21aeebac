/*
 * Makes the same loadStatus call as loadStatusAndUpdateTimeAgo, with identical arguments, but
 * without the updateTimeAgo step that follows there.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.runtime.MutableState
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

internal suspend fun loadStatusOnly(
    isLoading: MutableState<Boolean>,
    statusRepository: StatusRepository,
    observedUserId: Int,
    currentStatus: MutableState<Status?>,
    statusTime: MutableState<String?>,
    errorMessage: MutableState<String?>,
    timeAgoText: MutableState<String>
) {
    // timeAgoText is still passed here, but no updateTimeAgo call follows, so this function does
    // not refresh it by itself.
    loadStatus(
        isLoading,
        statusRepository,
        observedUserId,
        currentStatus,
        statusTime,
        errorMessage,
        timeAgoText
    )
}
