/*
 * Builds the planting screen, where a chip row switches among three tabs and only the chosen tab
 * is composed under the header. The selection tab filters Catalog.all by light, watering and
 * difficulty. To do so it turns each species' free-text light description and summer watering
 * interval into the same labels the chips show. Matches are listed through SpeciesCard with the
 * caller's onOpenSpecies. The propagation tab shows one guide from propagationGuides at a time,
 * and the articles tab lists plantingArticles lazily. Each tab takes ColumnScope as receiver so it
 * can claim the remaining height with weight(1f).
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import app.flora.data.Catalog
import app.flora.data.Species
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.SurfaceCard
import app.flora.ui.components.Text

@Composable
fun PlantingScreen(onOpenSpecies: (String) -> Unit) {
    // Only the tab is remembered here. Each tab remembers its own state inside its branch of the
    // when below, so switching away removes that tab from composition, and its filters or chosen
    // guide start over on return.
    var tab by remember { mutableStateOf(PlantingTab.SELECT) }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        ScreenHeader("Посадка и размножение", "Подбор растения, гайды и уход после покупки")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per enum entry, in declaration order. A new PlantingTab entry adds a chip,
            // and the exhaustive when below will not compile until it gets a branch too.
            PlantingTab.entries.forEach {
                FilterChip(selected = tab == it, onClick = { tab = it }, label = { Text(it.label) })
            }
        }
        when (tab) {
            PlantingTab.SELECT -> SelectTab(onOpenSpecies)
            PlantingTab.PROPAGATION -> PropagationTab()
            PlantingTab.ARTICLES -> ArticlesTab()
        }
    }
}

// "Без прямого солнца" mentions the sun but rules it out.
private fun lightFits(species: Species, light: String): Boolean {
    val text = species.light.lowercase()
    // Matching uses substrings of the lowercased light text, with word stems so that inflected
    // forms still match. Any label other than «Солнце» and «Полутень», including «Рассеянный»,
    // falls to the diffused-light check. Example: «Яркий рассеянный, без прямого солнца» fails
    // «Солнце» because of the exclusion, but passes «Рассеянный».
    return when (light) {
        "Солнце" -> "солнц" in text && "без прямого солнц" !in text
        "Полутень" -> "полутен" in text
        else -> "рассеян" in text
    }
}

/**
 * Buckets the summer interval in days: 10 or more gives «Редко», 6 to 9 gives «Умеренно», and
 * anything below 6, including 0, gives «Часто». Example: 7 days gives «Умеренно».
 */
private fun wateringOf(species: Species): String = when {
    species.waterSummerDays >= 10 -> "Редко"
    species.waterSummerDays >= 6 -> "Умеренно"
    else -> "Часто"
}

/**
 * Maps «Капризное» onto the chip label «Сложное». Every other value passes through unchanged and
 * is matched only if it equals a chip label exactly.
 */
private fun difficultyOf(species: Species): String =
    if (species.difficulty == "Капризное") "Сложное" else species.difficulty

@Composable
private fun ColumnScope.SelectTab(onOpenSpecies: (String) -> Unit) {
    // null means «Любой».
    var light by remember { mutableStateOf<String?>(null) }
    var watering by remember { mutableStateOf<String?>(null) }
    var difficulty by remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition. A null selection lets every species through, so with all
    // three null the whole catalog matches, and the conditions are ANDed, so each added filter can
    // only shrink the list.
    val matches = Catalog.all.filter {
        (light?.let { l -> lightFits(it, l) } ?: true) &&
            (watering == null || wateringOf(it) == watering) &&
            (difficulty == null || difficultyOf(it) == difficulty)
    }
    // weight(1f) gives this column the height left under the header and tab chips, and the filters
    // scroll together with the results.
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        FilterGroup("Свет", listOf("Полутень", "Рассеянный", "Солнце"), light) { light = it }
        FilterGroup("Полив", listOf("Редко", "Умеренно", "Часто"), watering) { watering = it }
        FilterGroup("Сложность", listOf("Лёгкое", "Среднее", "Сложное"), difficulty) { difficulty = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Подходит видов: ${matches.size}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { light = null; watering = null; difficulty = null }) { Text("Сбросить") }
        }
        if (matches.isEmpty()) {
            Text(
                "Под эти условия ничего не нашлось. Ослабьте один из фильтров.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        matches.forEach { SpeciesCard(it, onOpenSpecies) }
    }
}

@Composable
private fun FilterGroup(title: String, options: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The «Любой» chip reports null, which callers store as "no filter". It shows as selected
        // exactly when no option is.
        FilterChip(selected = selected == null, onClick = { onSelect(null) }, label = { Text("Любой") })
        options.forEach {
            FilterChip(selected = selected == it, onClick = { onSelect(it) }, label = { Text(it) })
        }
    }
}

@Composable
private fun ColumnScope.PropagationTab() {
    // Starts on the first guide, and first() throws on an empty list, so propagationGuides must
    // hold at least one guide. Chips compare guides with ==.
    var selected by remember { mutableStateOf(propagationGuides.first()) }
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Выберите способ размножения. Работайте чистыми инструментами и не спешите с пересадкой.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            propagationGuides.forEach {
                FilterChip(selected = selected == it, onClick = { selected = it },
                    label = { Text("${it.emoji} ${it.title}") })
            }
        }
        SurfaceCard(4.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(selected.emoji, fontSize = 26.sp)
                Spacer(Modifier.width(10.dp))
                Text(selected.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            Text(selected.whenTo, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            SectionTitle("Понадобится")
            selected.needs.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            SectionTitle("Шаги")
            selected.steps.forEachIndexed { i, step ->
                Text("${i + 1}. $step", style = MaterialTheme.typography.bodyMedium)
            }
            SectionTitle("Частые ошибки")
            selected.mistakes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

@Composable
private fun ColumnScope.ArticlesTab() {
    // One shared id keeps at most one article open.
    val expandedId = remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Compose requires these id keys to be unique within the list. Every item gets the same
        // expandedId state, so opening one article can replace another.
        items(plantingArticles, key = { it.id }) { ArticleItemContent(it, expandedId) }
    }
}
