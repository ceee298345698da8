package app.flora.ui

import androidx.compose.runtime.DisposableEffectResult
import app.flora.sync.SyncApi

// Closes the catalog API when the effect leaves composition.
internal class CatalogApiDisposer(private val catalogApi: SyncApi) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        catalogApi.close()
    }
}
