/*
 * Renders the plant list screen by filtering the user's own plants and, when a family exists, the
 * family collection's plants by a case-insensitive name search. Each group is sorted by lowercased
 * name and shown as a titled section in an adaptive grid. The search text and the archive toggle
 * are local remembered state, so every keystroke recomposes the screen and rebuilds all three
 * lists from data. An empty state with add and catalog actions replaces the grid when nothing
 * visible matches. All navigation goes through the callback parameters.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import app.flora.ui.components.EmptyState
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.Text
import java.util.Locale

@Composable
fun PlantsScreen(
    data: AppData,
    serverUrl: String,
    today: Long,
    onOpenPlant: (String) -> Unit,
    onAddPlant: () -> Unit,
    onRecognize: () -> Unit,
    onOpenCatalog: () -> Unit,
) {
    // Both values are kept with remember, so they survive recomposition but start over whenever
    // the screen leaves composition.
    var query by remember { mutableStateOf("") }
    var showArchive by remember { mutableStateOf(false) }
    // A blank query matches every name, because contains("") is true. Sorting with Locale.ROOT
    // keeps the order independent of the device language.
    val active = data.plants.filter { !it.archived && it.name.contains(query, ignoreCase = true) }
        .sortedBy { it.name.lowercase(Locale.ROOT) }
    val family = data.family
    // A null family or a null state yields an empty list through orEmpty, so the later code never
    // needs to check for null here.
    val familyActive = family?.state?.plants.orEmpty()
        .filter { !it.archived && it.name.contains(query, ignoreCase = true) }
        .sortedBy { it.name.lowercase(Locale.ROOT) }
    // Only the user's own plants can appear in the archive. Archived family plants are filtered
    // out above and never shown.
    val archived = data.plants.filter { it.archived && it.name.contains(query, ignoreCase = true) }
        .sortedBy { it.name.lowercase(Locale.ROOT) }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp)) {
            // This count ignores the query, unlike familyActive.size. With 5 own plants and a
            // query matching 1 of 3 family plants, the subtitle reads 5 own and 1 family.
            val totalMine = data.plants.count { !it.archived }
            ScreenHeader(
                title = "Мои растения",
                subtitle = buildString {
                    append("$totalMine моих")
                    if (data.family != null) append(" · ${familyActive.size} семейных")
                },
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Поиск по растениям") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = onRecognize,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.CameraAlt, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Распознать по фото")
            }
            Spacer(Modifier.height(8.dp))
            // The toggle is hidden when the query matches no archived plant, but showArchive keeps
            // its value and applies again once matches return.
            if (archived.isNotEmpty()) {
                TextButton(onClick = { showArchive = !showArchive }) {
                    Text(if (showArchive) "Скрыть архив" else "Показать архив (${archived.size})")
                }
            }
            val total = active.size + familyActive.size
            // The empty state shows when no active plant matches and the archive cannot be
            // displayed. For example, with 0 matches, 2 archived plants and the archive hidden,
            // the empty state appears. Turning the archive on shows a grid holding the own section
            // at 0 and the archive section. A blank query picks the first-run texts and actions,
            // while a non-blank one shows only the not-found message.
            if (total == 0 && (!showArchive || archived.isEmpty())) {
                EmptyState(
                    emoji = "🪴",
                    title = if (query.isBlank()) "Пока нет растений" else "Ничего не найдено",
                    text = if (query.isBlank()) "Добавьте первое растение, и мы подскажем, как за ним ухаживать." else "Попробуйте изменить запрос.",
                    actionText = if (query.isBlank()) "Добавить растение" else null,
                    onAction = if (query.isBlank()) onAddPlant else null,
                    secondaryText = if (query.isBlank()) "Открыть каталог" else null,
                    onSecondaryAction = if (query.isBlank()) onOpenCatalog else null,
                )
            } else {
                // weight(1f) lets the grid fill the column's remaining height. The 96dp bottom
                // padding lets the last row scroll clear of the floating button.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SectionTitle("Мои растения", active.size.toString())
                    }
                    items(active.size, key = { active[it].id }) { i ->
                        PlantCard(active[i], data, today, serverUrl, onOpenPlant)
                    }
                    // The family header is shown even when the search leaves it empty, with a
                    // placeholder line instead of cards.
                    if (family != null) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            SectionTitle(family.name, familyActive.size.toString())
                        }
                        if (familyActive.isEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Text(
                                    "В семейной коллекции пока нет растений.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(vertical = 4.dp),
                                )
                            }
                        } else {
                            // The prefixes keep lazy-grid keys unique across sections, so a plant
                            // id that appears in more than one list does not clash with the
                            // unprefixed keys of the own section.
                            items(familyActive.size, key = { "family-" + familyActive[it].id }) { i ->
                                PlantCard(familyActive[i], data, today, serverUrl, onOpenPlant)
                            }
                        }
                    }
                    if (showArchive && archived.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            SectionTitle("Архив", archived.size.toString())
                        }
                        items(archived.size, key = { "archived-" + archived[it].id }) { i ->
                            ArchivedPlantCard(archived[i], serverUrl, onOpenPlant)
                        }
                    }
                }
            }
        }
        // It is placed after the Column in the Box, so it draws on top of the grid at the
        // bottom-right corner.
        FloatingActionButton(
            onClick = onAddPlant,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
        ) {
            Icon(Icons.Default.Add, contentDescription = "Добавить")
        }
    }
}
