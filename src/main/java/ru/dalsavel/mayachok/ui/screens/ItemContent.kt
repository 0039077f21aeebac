/*
 * Renders one grid cell. It casts the item at the given index to Status, marks it selected when
 * its id matches the current status, and hands StatusCard a remembered click action that updates
 * the status.
 */
package ru.dalsavel.mayachok.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

internal class ItemContent(
    val items: List<Any?>,
    val scope: CoroutineScope,
    val statusRepository: StatusRepository,
    val context: Context,
    val currentStatus: MutableState<Status?>,
    val isUpdating: MutableState<Boolean>,
    val errorMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // Every item must be a Status, because any other value or null makes this cast throw.
        val status = items[index] as Status
        val selectedStatus = currentStatus.value
        // With no current status nothing is selected. For example, a current id of 3 and an item
        // id of 3 gives true.
        val isSelected = selectedStatus != null && selectedStatus.id == status.id
        val updating = isUpdating.value
        // The state holders are not keys, so only a new scope, repository, status or context
        // rebuilds the action.
        val onClick = remember(
            scope,
            statusRepository,
            status,
            context
        ) {
            StatusClickAction(
                scope,
                isUpdating,
                statusRepository,
                status,
                context,
                currentStatus,
                errorMessage
            )
        }
        StatusCard(status, isSelected, updating, onClick)
    }
}
