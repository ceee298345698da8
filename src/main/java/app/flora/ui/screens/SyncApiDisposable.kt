package app.flora.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import app.flora.sync.SyncApi

/**
 * Закрывает SyncApi при уходе с экрана.
 */
class SyncApiDisposable(private val api: SyncApi) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the API is
     * closed.
     */
    override fun dispose() { api.close() }
}
