package app.flora.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import app.flora.sync.SyncApi

/**
 * Closes the SyncApi when the owning DisposableEffect leaves composition or restarts.
 */
class ApiDisposer(private val api: SyncApi) : DisposableEffectResult {
    override fun dispose() = api.close()
}
