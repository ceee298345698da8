package app.flora.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.flora.data.AppData
import app.flora.data.allPlants

// Opens the repot screen for the pending plant id once that plant is present in the data.
internal fun navigateToPendingRepot(
    navigate: (Screen) -> Unit,
    pendingRepotPlantId: MutableState<String?>,
    data: State<AppData>,
) {
    // A null id means nothing is pending, so this does nothing.
    val id = pendingRepotPlantId.value ?: return
    // An id not yet in the data stays pending for a later call.
    if (data.value.allPlants.any { it.id == id }) {
        // Cleared first so a repeat call does not navigate twice.
        pendingRepotPlantId.value = null
        navigate(Screen.Repot(id))
    }
}
