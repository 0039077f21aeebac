/*
 * Detaches a lifecycle observer when a Compose disposable effect is disposed, then hands the
 * shared update job holder to stopTimer.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val updateJob: MutableState<Job?>
) : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves composition or its keys change. The observer
     * is removed before stopTimer runs.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopTimer(updateJob)
    }
}
