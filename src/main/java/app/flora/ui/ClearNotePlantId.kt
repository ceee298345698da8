package app.flora.ui

import androidx.compose.runtime.MutableState

// Resets the id of the plant whose note is being edited.
internal fun clearNotePlantId(notePlantId: MutableState<String?>) {
    // Assigning the state notifies its Compose readers of the change.
    notePlantId.value = null
}
