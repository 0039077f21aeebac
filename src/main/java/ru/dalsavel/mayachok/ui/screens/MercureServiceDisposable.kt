package ru.dalsavel.mayachok.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import ru.dalsavel.mayachok.data.api.MercureService

class MercureServiceDisposable(
    private val mercureServiceDelegate: MutableState<MercureService?>,
    private val updateJob: Ref.ObjectRef<Job?>
) : DisposableEffectResult {
    /**
     * A null service means none was connected, so only the timer is stopped.
     */
    override fun dispose() {
        mercureServiceDelegate.value?.disconnect()
        stopTimer(updateJob)
    }
}
