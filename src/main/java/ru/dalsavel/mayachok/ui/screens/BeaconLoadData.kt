/*
 * Passes the repository and the four screen states straight to loadData in the same order.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.runtime.MutableState
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

/**
 * Adds no logic of its own and returns whatever loadData returns.
 */
internal suspend fun beaconLoadData(
    statusRepository: StatusRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    allStatuses: MutableState<List<Status>>,
    currentStatus: MutableState<Status?>
) = loadData(statusRepository, isLoading, errorMessage, allStatuses, currentStatus)
