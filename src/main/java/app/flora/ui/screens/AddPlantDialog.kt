package app.flora.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.flora.data.AppData
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import app.flora.data.Species
import app.flora.ui.components.Text
import kotlin.math.roundToInt

private val waterChoices = listOf(
    WaterChoice("Сегодня", 0),
    WaterChoice("Вчера", 1),
    WaterChoice("3 дня назад", 3),
    WaterChoice("Около недели", 7),
    WaterChoice("Больше двух недель", 15),
    WaterChoice("Не помню", null),
)

@Composable
fun AddPlantDialog(data: AppData, repository: FloraRepository, initialSpecies: Species?, onDismiss: () -> Unit) {
    var species by remember { mutableStateOf(initialSpecies) }
    var name by remember { mutableStateOf(initialSpecies?.name.orEmpty()) }
    var location by remember { mutableStateOf(data.locations.firstOrNull().orEmpty()) }
    var pot by remember { mutableStateOf(14f) }
    var water by remember { mutableStateOf(waterChoices.first()) }
    var notes by remember { mutableStateOf("") }
    var toFamily by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новое растение") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // null stands for the own plant without a species.
                ChoiceField(
                    "Вид",
                    species?.let { "${it.emoji}  ${it.name}" } ?: "🪴  Своё растение",
                    listOf<Species?>(null) + Catalog.all,
                    { it?.let { s -> "${s.emoji}  ${s.name}" } ?: "🪴  Своё растение" },
                ) { picked ->
                    species = picked
                    if (picked != null) name = picked.name
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название") },
                    placeholder = { Text("Например, Монстера у окна") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                ChoiceField("Локация", location, data.locations, { it }) { location = it }
                PotSlider(pot) { pot = it }
                ChoiceField("Когда поливали последний раз?", water.label, waterChoices, { it.label }) { water = it }
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Заметка (необязательно)") },
                    minLines = 2,
                    shape = MaterialTheme.shapes.medium,
                )
                if (data.family != null) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("В семейную коллекцию", modifier = Modifier.weight(1f))
                        Switch(checked = toFamily, onCheckedChange = { toFamily = it })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    repository.addPlant(species, name.trim(), location, pot.roundToInt(), water.daysAgo, notes.trim(), toFamily)
                    onDismiss()
                },
                enabled = name.isNotBlank(),
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** A labelled button that opens a dropdown of options. */
@Composable
internal fun <T> ChoiceField(label: String, selected: String, options: List<T>, optionLabel: (T) -> String, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Spacer(Modifier.height(8.dp))
    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text(selected) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { open = false; onPick(option) })
            }
        }
    }
}

/** Pot diameter in whole centimetres over 6..40, as in the repot wizard. */
@Composable
internal fun PotSlider(pot: Float, onChange: (Float) -> Unit) {
    Spacer(Modifier.height(8.dp))
    Text("Диаметр горшка: ${pot.roundToInt()} см", style = MaterialTheme.typography.labelMedium)
    Slider(value = pot, onValueChange = onChange, valueRange = 6f..40f, steps = 33)
}
