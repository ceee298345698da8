/*
 * Shows one catalog species found by id, or a not-found header with a back action when
 * Catalog.byId returns null. The page is a LazyColumn whose items come in a fixed order: header,
 * badge and category, description, optional photos with attribution, care parameters, optional
 * tips and an optional extended-notes section. After those come the diagnostics card, the
 * add-plant button and two trailing items. Photos load asynchronously through Coil from URLs that
 * mediaUrl builds from serverUrl and each image path. Every labelled value goes through InfoRow.
 */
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.flora.data.Catalog
import app.flora.data.Species
import app.flora.domain.pluralDays
import app.flora.sync.mediaUrl
import app.flora.ui.components.EmojiBadge
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.SurfaceCard
import app.flora.ui.components.Text
import coil3.compose.AsyncImage

/** A catalog species: description, photos, care parameters, tips and the extended notes. */
@Composable
fun SpeciesDetailScreen(speciesId: String, serverUrl: String, onBack: () -> Unit, onAddPlant: (Species) -> Unit, onOpenDiagnostics: () -> Unit) {
    // The early return after the fallback header means nothing below runs for an unknown id.
    val species = Catalog.byId(speciesId)
    if (species == null) {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp)) {
            ScreenHeader("Вид не найден", "Вернитесь в каталог и выберите растение.", onBack)
        }
        return
    }
    // True when any field of the extended section has content, so the section and its title are
    // left out instead of being drawn empty. This list must stay in step with the rows built
    // below. Example: with only maxHeightCm = 80 set, the flag is true and the section shows just
    // «Рост» with «до 80 см».
    val extended = listOf(
        species.family, species.origin, species.growthRate, species.wateringNotes, species.pruning,
        species.propagation, species.seasonalCare, species.flowering,
    ).any { it.isNotEmpty() } || species.maxHeightCm > 0 || species.pests.isNotEmpty() || species.commonProblems.isNotEmpty()
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenHeader(species.name, species.latin, onBack) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EmojiBadge(species.emoji, 56.dp, accentSeed = species.id)
                Spacer(Modifier.width(12.dp))
                Text(species.category, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        item { Text(species.description, style = MaterialTheme.typography.bodyMedium) }
        // Each image is its own lazy item with its author and license. The shared attribution line
        // follows only when there is at least one image.
        if (species.images.isNotEmpty()) {
            items(species.images) { image ->
                Column {
                    // Crop fills the fixed 220 dp height, trimming the edges of images whose
                    // aspect ratio differs.
                    AsyncImage(
                        mediaUrl(serverUrl, image.path),
                        species.name,
                        Modifier.fillMaxWidth().height(220.dp).clip(MaterialTheme.shapes.large),
                        contentScale = ContentScale.Crop,
                    )
                    Text(
                        "Фото: ${image.author} · ${image.license}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            item {
                Text(
                    "Изображения с Wikimedia Commons; лицензии указаны под каждым фото.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        item { SectionTitle("Параметры ухода") }
        item {
            SurfaceCard {
                InfoRow("Свет", species.light)
                InfoRow("Полив", "Летом каждые ${pluralDays(species.waterSummerDays.toLong())}, зимой — ${pluralDays(species.waterWinterDays.toLong())}")
                InfoRow("Влажность", species.humidity)
                InfoRow("Температура", "${species.tempMin}–${species.tempMax} °C")
                InfoRow("Грунт", species.soil)
                InfoRow("Подкормка", "Каждые ${species.fertilizerDays} дн. весной и летом")
                InfoRow("Пересадка", "Каждые ${species.repotMonths} мес.")
                InfoRow("Сложность", species.difficulty)
                // Either flag switches the label to the warning. listOfNotNull yields the
                // non-toxic line when neither flag is set, and otherwise one line per set flag, so
                // a species toxic to both gets two lines. The spread passes them as InfoRow's
                // vararg.
                val toxic = species.toxicPets || species.toxicHumans
                InfoRow(
                    if (toxic) "Осторожно" else "Безопасно для дома",
                    *listOfNotNull(
                        "Растение не токсично для домашних животных и людей.".takeIf { !toxic },
                        "Токсично для домашних животных.".takeIf { species.toxicPets },
                        "Может раздражать кожу и слизистые при контакте с соком.".takeIf { species.toxicHumans },
                    ).toTypedArray(),
                )
            }
        }
        if (species.tips.isNotEmpty()) {
            item { SectionTitle("Советы") }
            item {
                SurfaceCard {
                    species.tips.forEach { tip ->
                        Row(Modifier.padding(vertical = 3.dp)) {
                            Text("•", color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(tip, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
        if (extended) {
            item { SectionTitle("Нюансы ухода") }
            item {
                SurfaceCard {
                    // Joins the parts that are present with « · ». A growth rate plus maxHeightCm
                    // 120 gives the rate, the separator and «до 120 см». With neither part, the
                    // string is empty and the row is filtered out below.
                    val growth = listOfNotNull(
                        species.growthRate.takeIf { it.isNotEmpty() },
                        "до ${species.maxHeightCm} см".takeIf { species.maxHeightCm > 0 },
                    ).joinToString(" · ")
                    // Rows with empty values are dropped, and the rest keep this list's order.
                    listOf(
                        "Семейство" to species.family,
                        "Происхождение" to species.origin,
                        "Рост" to growth,
                        "Полив: нюансы" to species.wateringNotes,
                        "Обрезка" to species.pruning,
                        "Размножение" to species.propagation,
                        "Сезонный уход" to species.seasonalCare,
                        "Цветение" to species.flowering,
                    ).filter { it.second.isNotEmpty() }.forEach { (label, value) -> InfoRow(label, value) }
                    // Pests and common problems each get one row, with one value line per entry.
                    if (species.pests.isNotEmpty()) InfoRow("Вредители и болезни", *species.pests.toTypedArray())
                    if (species.commonProblems.isNotEmpty()) InfoRow("Частые проблемы", *species.commonProblems.toTypedArray())
                }
            }
        }
        item {
            // The whole card is clickable and calls onOpenDiagnostics.
            Card(
                onClick = onOpenDiagnostics,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                content = diagnosticsLinkContent,
            )
        }
        item {
            Button(onClick = { onAddPlant(species) }, modifier = Modifier.fillMaxWidth(), content = addPlantButtonContent)
        }
        item(content = disclaimerItem)
        item(content = bottomSpacerItem)
    }
}

/** A label with one or more value lines beside it. */
@Composable
private fun InfoRow(label: String, vararg values: String) {
    // The label column is fixed at 120 dp and the values take the remaining width, so values line
    // up across rows and long labels wrap within that width.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            label,
            modifier = Modifier.width(120.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(Modifier.weight(1f)) {
            values.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
