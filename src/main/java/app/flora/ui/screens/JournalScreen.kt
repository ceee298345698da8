package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.flora.data.AppData
import app.flora.data.JournalEntry
import app.flora.data.JournalType
import app.flora.data.allJournal
import app.flora.data.findPlant
import app.flora.platform.formatDate
import app.flora.platform.todayEpochDay
import app.flora.ui.components.EmojiBadge
import app.flora.ui.components.EmptyState
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.Text

/** Journal tab: all entries newest first, grouped by day, with care/notes filters. */
@Composable
fun JournalScreen(data: AppData, onOpenPlant: (String) -> Unit) {
    var filter by remember { mutableStateOf(JournalFilter.ALL) }
    val today = todayEpochDay()
    // CARE covers done care and repots; NOTES covers notes and diagnoses (both NOTE entries).
    val entries = data.allJournal
        .filter {
            when (filter) {
                JournalFilter.ALL -> true
                JournalFilter.CARE -> it.type == JournalType.CARE || it.type == JournalType.REPOT
                JournalFilter.NOTES -> it.type == JournalType.NOTE
            }
        }
        .sortedWith(compareByDescending<JournalEntry> { it.epochDay }.thenByDescending { it.createdAtMillis })
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp)) {
        ScreenHeader("Журнал", "${data.allJournal.size} записей")
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            JournalFilter.entries.forEach {
                FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it.label) })
            }
        }
        if (entries.isEmpty()) {
            EmptyState("📖", "Журнал пуст", "Здесь появятся выполненные задачи, заметки и пересадки.")
        } else {
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // groupBy keeps the sorted order, so days and their entries stay newest first.
                entries.groupBy { it.epochDay }.forEach { (day, dayEntries) ->
                    item {
                        SectionTitle(
                            when (day) {
                                today -> "Сегодня"
                                today - 1 -> "Вчера"
                                else -> formatDate(day)
                            },
                        )
                    }
                    items(dayEntries) { entry -> JournalEntryCard(data, entry, onOpenPlant) }
                }
            }
        }
    }
}

@Composable
private fun JournalEntryCard(data: AppData, entry: JournalEntry, onOpenPlant: (String) -> Unit) {
    val plant = data.findPlant(entry.plantId)
    Card(
        onClick = { onOpenPlant(entry.plantId) },
        enabled = plant != null,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            EmojiBadge(plant?.emoji ?: "🪴", 40.dp, accentSeed = entry.plantId)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (plant != null) {
                    Text(plant.name, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(entry.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (entry.note.isNotBlank()) {
                    Text(entry.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
