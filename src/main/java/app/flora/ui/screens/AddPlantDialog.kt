package app.flora.ui.screens

import androidx.compose.runtime.Composable
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.Species
import app.flora.ui.components.Text

// Placeholder until its issue writes the screen.
@Composable
fun AddPlantDialog(data: AppData, repository: FloraRepository, initialSpecies: Species?, onDismiss: () -> Unit) {
    Text("Новое растение")
}
