package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.allPlants
import app.flora.ui.components.EmojiBadge
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.SurfaceCard
import app.flora.ui.components.Text

@Composable
fun DiagnosticsScreen(data: AppData, repository: FloraRepository) {
    var tab by remember { mutableStateOf(DiagnosticsTab.CHECKER) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        ScreenHeader("Диагностика", "Чекер симптомов и справочник проблем")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DiagnosticsTab.entries.forEach {
                FilterChip(selected = tab == it, onClick = { tab = it }, label = { Text(it.label) })
            }
        }
        when (tab) {
            DiagnosticsTab.CHECKER -> Checker(data, repository)
            DiagnosticsTab.REFERENCE -> Reference()
        }
    }
}

@Composable
private fun Checker(data: AppData, repository: FloraRepository) {
    var part by remember { mutableStateOf<PlantPart?>(null) }
    var symptom by remember { mutableStateOf<Symptom?>(null) }
    val answers = remember { mutableStateMapOf<String, String>() }
    var showResult by remember { mutableStateOf(false) }
    var pickPlant by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    fun reset() {
        part = null; symptom = null; answers.clear(); showResult = false; message = null
    }

    val chosen = symptom
    if (showResult && chosen != null) {
        val advice = adviceForAnswers(answers)
        Text("${chosen.emoji} ${chosen.title}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        InfoCard("Вероятные причины", chosen.causes)
        InfoCard("Что делать", chosen.actions)
        if (advice.isNotEmpty()) InfoCard("Что учесть в вашем случае", advice)
        InfoCard("Не делайте", diagnosisCautions)
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
        Button(onClick = { pickPlant = true }, modifier = Modifier.fillMaxWidth()) { Text("Сохранить в журнал") }
        OutlinedButton(onClick = { reset() }, modifier = Modifier.fillMaxWidth()) { Text("Начать заново") }
    } else {
        SectionTitle("С чего начнём?")
        Text("Выберите часть растения, которая вызывает вопросы.", style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlantPart.entries.forEach {
                FilterChip(
                    selected = part == it,
                    onClick = { part = it; symptom = null },
                    label = { Text("${it.emoji} ${it.label}") }
                )
            }
        }
        part?.let { p ->
            SectionTitle("Что происходит?")
            symptoms.filter { it.affectedPart == p }.forEach { s ->
                Card(
                    onClick = { symptom = s },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(
                        containerColor = if (symptom == s) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface
                    )
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        EmojiBadge(s.emoji, 40.dp, s.id)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(s.title, fontWeight = FontWeight.SemiBold)
                            Text(s.description, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        if (chosen != null) {
            SectionTitle("Уточним детали")
            Text("Ответы помогут не менять всё сразу и точнее выбрать первые шаги.",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            diagnosisQuestions.forEach { q ->
                Text(q.text, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    q.answers.forEach { a ->
                        FilterChip(selected = answers[q.id] == a, onClick = { answers[q.id] = a }, label = { Text(a) })
                    }
                }
            }
            val allAnswered = diagnosisQuestions.all { it.id in answers }
            Button(onClick = { showResult = true }, enabled = allAnswered, modifier = Modifier.fillMaxWidth()) {
                Text("Показать результат")
            }
            if (!allAnswered) {
                Text("Ответьте на все вопросы, чтобы перейти к результату.", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    if (pickPlant && chosen != null) {
        val plants = data.allPlants.filter { !it.archived }
        AlertDialog(
            onDismissRequest = { pickPlant = false },
            title = { Text("К какому растению?") },
            text = {
                if (plants.isEmpty()) {
                    Text("Добавьте растение, чтобы сохранить диагностику в журнал.")
                } else {
                    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                        plants.forEach { plant ->
                            TextButton(onClick = {
                                val details = buildList {
                                    add("Вероятные причины: " + chosen.causes.joinToString("; "))
                                    add("Что делать: " + chosen.actions.joinToString(" "))
                                    adviceForAnswers(answers).takeIf { it.isNotEmpty() }
                                        ?.let { add("Что учесть в вашем случае: " + it.joinToString(" ")) }
                                }.joinToString("\n")
                                repository.addDiagnosis(plant.id, chosen.title, details)
                                message = "Сохранено в журнал растения «${plant.name}»."
                                pickPlant = false
                            }, modifier = Modifier.fillMaxWidth()) {
                                Text("${plant.emoji}  ${plant.name}", modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickPlant = false }) { Text("Отмена") } }
        )
    }
}

@Composable
private fun InfoCard(title: String, lines: List<String>) {
    SurfaceCard(4.dp) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        lines.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun Reference() {
    var query by remember { mutableStateOf("") }
    val found = problemArticles.filter { a ->
        query.isBlank() || (listOf(a.title) + a.signs + a.causes).any { it.contains(query.trim(), ignoreCase = true) }
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text("Поиск по проблеме") },
        shape = MaterialTheme.shapes.medium
    )
    if (found.isEmpty()) {
        Text("Ничего не найдено.", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
    found.groupBy { it.type }.forEach { (type, articles) ->
        SectionTitle(type.label)
        articles.forEach { a ->
            SurfaceCard(4.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(a.emoji, fontSize = 26.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(a.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
                ArticleSection("Признаки", a.signs)
                ArticleSection("Причины", a.causes)
                ArticleSection("Что делать", a.treatment)
                ArticleSection("Профилактика", a.prevention)
                Text("Опасность: ${a.danger}", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ArticleSection(title: String, lines: List<String>) {
    Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary)
    lines.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
}
