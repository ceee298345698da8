package app.flora.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import app.flora.sync.SyncApi

/**
 * Returned from a DisposableEffect so that leaving composition closes the SyncApi.
 */
class SyncSettingsCardOnDispose(private val api: SyncApi) : DisposableEffectResult {
    override fun dispose() = api.close()
}
