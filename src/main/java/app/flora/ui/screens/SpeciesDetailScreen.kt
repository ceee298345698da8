package app.flora.ui.screens

import androidx.compose.runtime.Composable
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.Species
import app.flora.ui.components.Text

// Placeholder until its issue writes the screen.
@Composable
fun SpeciesDetailScreen(speciesId: String, serverUrl: String, onBack: () -> Unit, onAddPlant: (Species) -> Unit, onOpenDiagnostics: () -> Unit) {
    Text("Каталог")
}
