/*
 * Click handler for a status card. If no update is running, it launches updateStatus for its own
 * status in the given coroutine scope.
 */
package ru.dalsavel.mayachok.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

internal class StatusClickAction(
    val scope: CoroutineScope,
    val isUpdating: MutableState<Boolean>,
    val statusRepository: StatusRepository,
    val status: Status,
    val context: Context,
    val currentStatus: MutableState<Status?>,
    val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Ignore clicks while another update is running
        if (!isUpdating.value) {
            // updateStatus suspends, so it runs in a new coroutine and the click returns at once.
            // The flag it reads is raised by updateStatus, which makes later taps no-ops until the
            // update finishes.
            scope.launch {
                updateStatus(
                    statusRepository,
                    status,
                    isUpdating,
                    context,
                    currentStatus,
                    errorMessage
                )
            }
        }
    }
}
