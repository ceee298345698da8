package app.flora.ui.screens

import androidx.compose.runtime.Composable
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.Species
import app.flora.ui.components.Text

// Placeholder until its issue writes the screen.
@Composable
fun TodayScreen(data: AppData, repository: FloraRepository, today: Long, onOpenPlant: (String) -> Unit, onAddPlant: () -> Unit, onAddNote: (String) -> Unit) {
    Text("Сегодня")
}
