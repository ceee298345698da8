package app.flora.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import app.flora.sync.SyncApi

/**
 * Disposer that closes the SyncApi when PhotoRecognitionDialog leaves
 * the composition. Held inside DisposableEffect.
 */
class SyncApiDisposer(private val api: SyncApi) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { api.close() }
}
