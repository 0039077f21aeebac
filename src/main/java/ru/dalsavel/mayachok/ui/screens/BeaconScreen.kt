/*
 * Shows the user's own status as a two-column grid of every status card, with a button that resets
 * the status. State lives in five remembered MutableState holders. The screen passes them to its
 * suspend helpers, and those helpers write results back, which triggers recomposition. isLoading
 * takes precedence over errorMessage, and errorMessage over the grid, in choosing what is drawn.
 * Loading starts once on first composition and again from the retry button. Card content and the
 * reset get the same coroutine scope.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.dalsavel.mayachok.data.model.Status
import ru.dalsavel.mayachok.data.repository.StatusRepository

/**
 * onOpenSettings is called only from the top bar's button, and no state is handed to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BeaconScreen(
    onOpenSettings: () -> Unit
) {
    val context = LocalContext.current
    // Work launched here is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one repository for the screen's time in composition instead of a new one per
    // recomposition.
    val statusRepository = remember { StatusRepository(context) }

    // Starts true so the spinner, not an empty grid, shows until the first load ends.
    val isLoading = remember { mutableStateOf(true) }
    // While true, the cards and the reset button ignore taps, so a second change cannot start
    // during one in flight.
    val isUpdating = remember { mutableStateOf(false) }
    // null means no error; any other value, whichever helper set it, replaces the whole grid with
    // the error view.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val allStatuses = remember { mutableStateOf<List<Status>>(emptyList()) }
    // Stays null until a load or a change fills it.
    val currentStatus = remember { mutableStateOf<Status?>(null) }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        beaconLoadData(statusRepository, isLoading, errorMessage, allStatuses, currentStatus)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мой статус") },
                actions = {
                    TextButton(onClick = onOpenSettings) {
                        Text("Настройки")
                    }
                }
            )
        }
    ) { paddingValues ->
        when {
            // Checked first, so the spinner hides both other states while a load runs.
            isLoading.value -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            errorMessage.value != null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // This branch is reached only with a non-null message.
                        Text(
                            text = errorMessage.value!!,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.error
                        )
                        // onClick is not a suspend function, so the reload is launched in the
                        // screen's scope with the same holders.
                        Button(onClick = {
                            scope.launch {
                                beaconLoadData(statusRepository, isLoading, errorMessage, allStatuses, currentStatus)
                            }
                        }) {
                            Text("Повторить")
                        }
                    }
                }
            }

            else -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Read once so the count, keys, spans and content below all see the same list.
                    val statuses = allStatuses.value
                    // Receives every holder the cards need; the grid calls it once per index.
                    val itemContent = ItemContent(
                        statuses, scope, statusRepository, context, currentStatus, isUpdating, errorMessage
                    )
                    // weight(1f) gives the grid the height left over by the button, which keeps
                    // the reset button at the bottom.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keys are status ids, so cards keep their identity when the list changes.
                        // Lazy grids reject duplicate keys, so ids must be unique. Each card spans
                        // one of the two columns; five statuses, for example, fill three rows,
                        // with one card in the last.
                        items(
                            statuses.size,
                            ItemKeyLookup({ status: Status -> status.id }, statuses),
                            ItemSpanLookup({ _: Status -> GridItemSpan(1) }, statuses),
                            ItemContentTypeLookup(ItemContentTypeDefault, statuses)
                        ) { index -> itemContent(this, index) }
                    }
                    // Disabled while isUpdating is true, like the cards.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                deleteStatus(statusRepository, isUpdating, currentStatus, errorMessage)
                            }
                        },
                        enabled = !isUpdating.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Сбросить статус")
                    }
                }
            }
        }
    }
}

/**
 * Draws one status as a fixed-height card in its own background and text colors.
 */
@Composable
fun StatusCard(
    status: Status,
    isSelected: Boolean,
    updating: Boolean,
    onClick: () -> Unit
) {
    // bgColor and color must be strings that android.graphics.Color.parseColor accepts, such as
    // "#RRGGBB"; any other string throws IllegalArgumentException during composition. While
    // updating, selectable drops taps rather than queueing them.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = Color(android.graphics.Color.parseColor(status.bgColor))
        ),
        modifier = Modifier
            .height(96.dp)
            .border(
                width = if (isSelected) 4.dp else 0.dp,
                color = if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                shape = CardDefaults.shape
            )
            .selectable(selected = isSelected, enabled = !updating, onClick = onClick)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The "✓ " prefix marks the selection in text as well as by the border; the tests find
            // the selected card by it.
            Text(
                text = if (isSelected) "✓ ${status.name}" else status.name,
                color = Color(android.graphics.Color.parseColor(status.color)),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** Loads every status and one's own current one; the repository's message on a failure. */
internal suspend fun loadData(
    statusRepository: StatusRepository,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    allStatuses: MutableState<List<Status>>,
    currentStatus: MutableState<Status?>
) {
    // The message is cleared first so that a retry that succeeds shows the grid again.
    isLoading.value = true
    errorMessage.value = null
    // Both requests run even when this one fails. If both fail, the second message replaces the
    // first.
    statusRepository.getAllStatuses()
        .onSuccess { allStatuses.value = it }
        .onFailure { errorMessage.value = it.message }
    statusRepository.getMyCurrentStatus()
        .onSuccess { currentStatus.value = it }
        .onFailure { errorMessage.value = it.message }
    // Runs after both results, success or failure.
    isLoading.value = false
}
