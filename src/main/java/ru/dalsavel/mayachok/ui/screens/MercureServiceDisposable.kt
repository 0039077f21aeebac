/*
 * Disconnects the MercureService held in shared Compose state when a disposable effect is
 * disposed, then passes the update job holder to stopTimer.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ru.dalsavel.mayachok.data.api.MercureService

class MercureServiceDisposable(
    private val mercureService: MutableState<MercureService?>,
    private val updateJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // If no service is stored, the ?. call skips disconnect, and stopTimer still runs.
        mercureService.value?.disconnect()
        stopTimer(updateJob)
    }
}
