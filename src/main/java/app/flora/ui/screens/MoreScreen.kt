/*
 * Builds the "More" tab as a scrolling column with three counters, a list of navigation cards that
 * forward taps to the caller's callbacks, and a repotting dialog. The screen keeps three
 * remembered values: whether the dialog is shown, which of its two tabs is chosen, and the catalog
 * search text. The Repot card only opens the dialog. Every way out of the dialog resets all three
 * values through one local function, and choosing an item closes the dialog before calling onRepot
 * with a plant id or onRepotSpecies with a catalog species.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.flora.data.AppData
import app.flora.data.Catalog
import app.flora.data.Species
import app.flora.data.allJournal
import app.flora.data.allPlants
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.Text

/** Вкладка «Ещё»: статистика, переходы к инструментам и выбор растения для пересадки. */
@Composable
fun MoreScreen(
    data: AppData,
    onDiagnostics: () -> Unit,
    onRecognize: () -> Unit,
    onSettings: () -> Unit,
    onCatalog: () -> Unit,
    onPlanting: () -> Unit,
    onWishlist: () -> Unit,
    onFamily: () -> Unit,
    onRepot: (String) -> Unit,
    onRepotSpecies: (Species) -> Unit,
    onAddPlant: () -> Unit
) {
    // Only the Repot card sets this true, and only closeRepotPicker sets it back to false.
    var showRepotPicker by remember { mutableStateOf(false) }
    // False lists the user's own plants and true shows catalog search. It is reset to false on
    // close, so the dialog always reopens on the "my plant" tab.
    var repotFromCatalog by remember { mutableStateOf(false) }
    // Cleared on close, so a reopened dialog starts with the full catalog rather than the last
    // filter.
    var repotQuery by remember { mutableStateOf("") }
    // Archived plants are left out of the plant count, the repot list and the add-plant check. The
    // list is recomputed from data on every recomposition.
    val activePlants = data.allPlants.filter { !it.archived }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        ScreenHeader("Ещё", "Инструменты и настройки")

        // weight(1f) on each card splits the row into three equal widths, and Top alignment keeps
        // the cards level at their tops if their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Counts only non-archived plants, so 5 plants with 2 archived shows 3.
            MiniStat(activePlants.size.toString(), "растений", Modifier.weight(1f))
            MiniStat(data.allJournal.size.toString(), "записей", Modifier.weight(1f))
            MiniStat(Catalog.all.size.toString(), "видов", Modifier.weight(1f))
        }

        MoreCard("🩺", "Диагностика",
            "Жёлтые листья, пятна, вредители — найдите причину",
            onClick = onDiagnostics)
        MoreCard("📷", "Распознать по фото",
            "Нейросеть определит вид по фотографии",
            onClick = onRecognize)
        // Unlike the other cards, this one does not navigate; it opens the repot dialog drawn by
        // this screen.
        MoreCard("🪴", "Пересадка",
            "Мастер и выбор растения из каталога",
            onClick = { showRepotPicker = true })
        MoreCard("🌱", "Посадка и размножение",
            "Подбор растения, черенки, деление и статьи",
            onClick = onPlanting)
        // Acquired items are not counted, so 4 entries with 1 acquired gives "3 растений в
        // списке". An empty list or one where every item is acquired falls back to the generic
        // subtitle.
        val wishlistCount = data.wishlist.count { !it.acquired }
        MoreCard("💚", "Вишлист",
            if (wishlistCount == 0) "Растения, которые хочу"
            else "$wishlistCount растений в списке",
            onClick = onWishlist)
        // Kept in a local val so the null check below smart-casts it, letting members and
        // state.plants be read without further null handling.
        val family = data.family
        MoreCard("👨‍👩‍👧", "Семья",
            if (family == null) "Пригласите близких ухаживать за растениями вместе"
            else "Участники: ${family.members.size} · Растения: ${family.state.plants.size}",
            onClick = onFamily)
        MoreCard("⚙️", "Настройки", "Напоминания, тема, данные", onClick = onSettings)
        MoreCard("📖", "Каталог", "${Catalog.all.size} видов с параметрами ухода", onClick = onCatalog)
        // The add-plant shortcut appears only while no active plant exists and disappears as soon
        // as one non-archived plant is present.
        if (activePlants.isEmpty()) {
            MoreCard("➕", "Добавить растение", "Начните вести коллекцию", onClick = onAddPlant)
        }

        Spacer(Modifier.height(8.dp))
        Card(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {}
        Spacer(Modifier.height(20.dp))
    }

    // The dialog is composed outside the scrolling Column, so it overlays the screen instead of
    // scrolling with the content.
    if (showRepotPicker) {
        // A blank or whitespace-only query shows the whole catalog. Otherwise a species matches if
        // its name or latin name contains the query, ignoring case, so "ros" matches a latin name
        // such as "Rosa".
        val catalogMatches = if (repotQuery.isBlank()) Catalog.all
            else Catalog.all.filter {
                it.name.contains(repotQuery, ignoreCase = true) ||
                    it.latin.contains(repotQuery, ignoreCase = true)
            }
        // Dismissal, the Close button and both kinds of item tap all call this, so the three state
        // values are always reset together.
        fun closeRepotPicker() {
            showRepotPicker = false
            repotFromCatalog = false
            repotQuery = ""
        }
        AlertDialog(
            onDismissRequest = { closeRepotPicker() },
            title = { Text("Пересадка") },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips work as a tab switch on repotFromCatalog, and exactly one
                        // of them is selected at any time.
                        FilterChip(
                            selected = !repotFromCatalog,
                            onClick = { repotFromCatalog = false },
                            label = { Text("Моё растение") }
                        )
                        FilterChip(
                            selected = repotFromCatalog,
                            onClick = { repotFromCatalog = true },
                            label = { Text("Из каталога") }
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    if (repotFromCatalog) {
                        OutlinedTextField(
                            value = repotQuery,
                            onValueChange = { repotQuery = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            placeholder = { Text("Поиск в каталоге") },
                            shape = MaterialTheme.shapes.medium
                        )
                        Spacer(Modifier.height(8.dp))
                        // Shown when the filter leaves no species, for example when a query
                        // matches neither any name nor any latin name.
                        if (catalogMatches.isEmpty()) {
                            Text("Ничего не найдено", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium)
                        } else {
                            // The list is capped at 300dp so the dialog stays bounded. Rows are
                            // keyed by species id so they keep their identity as the query narrows
                            // the list, which requires ids to be distinct among the matches.
                            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                                // Tapping a species resets the dialog first and then hands the
                                // whole Species object to onRepotSpecies.
                                items(catalogMatches, key = { it.id }) { species ->
                                    TextButton(
                                        onClick = {
                                            closeRepotPicker()
                                            onRepotSpecies(species)
                                        },
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Text("${species.emoji}  ${species.name}",
                                            modifier = Modifier.fillMaxWidth())
                                    }
                                }
                            }
                        }
                    } else if (activePlants.isEmpty()) {
                        // With an empty collection, this message points the user to the catalog
                        // tab instead of showing an empty list.
                        Text(
                            "В коллекции пока нет растений. Откройте вкладку «Из каталога».",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // A plain scrolling Column capped at 320dp, not a lazy list, so every
                        // active plant is composed at once.
                        Column(
                            Modifier
                                .heightIn(max = 320.dp)
                                .verticalScroll(rememberScrollState())
                        ) {
                            // Tapping a plant resets the dialog and then passes only the plant's
                            // id to onRepot.
                            activePlants.forEach { plant ->
                                TextButton(onClick = {
                                    closeRepotPicker()
                                    onRepot(plant.id)
                                }, modifier = Modifier.fillMaxWidth()) {
                                    Text("${plant.emoji}  ${plant.name}", modifier = Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // This hint sits below the chosen tab's content, so it is shown whichever tab
                    // is selected.
                    Text(
                        "Если вида ещё нет в коллекции, добавим растение и сразу откроем пересадку.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { closeRepotPicker() }) { Text("Закрыть") }
            }
        )
    }
}

/**
 * Draws the value in bold primary colour above a small label, centred in a card. The caller's
 * modifier goes to the Card, which is how the screen applies weight.
 */
@Composable
private fun MiniStat(value: String, label: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary)
            Text(label, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A full-width clickable card with an emoji, a title over a subtitle, and a trailing chevron.
 * enabled defaults to true and is passed to the Card, which ignores clicks when it is false.
 */
@Composable
private fun MoreCard(
    emoji: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Card(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 28.sp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the remaining width, which pushes the chevron
            // to the right edge however short the title is.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("›", style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
