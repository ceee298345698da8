package app.flora.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.allPlants
import app.flora.data.emoji
import app.flora.data.title
import app.flora.domain.CareTask
import app.flora.domain.careTypesOnDay
import app.flora.domain.doneTodayCount
import app.flora.domain.dueLabel
import app.flora.domain.tasksDueOnOrBefore
import app.flora.domain.tasksOnDay
import app.flora.domain.upcomingTasks
import app.flora.platform.currentHour
import app.flora.platform.firstEpochDayOfMonth
import app.flora.platform.formatDate
import app.flora.platform.formatDateFull
import app.flora.platform.formatMonthYear
import app.flora.platform.formatWeekday
import app.flora.platform.formatWeekdayShort
import app.flora.platform.lengthOfMonth
import app.flora.platform.mondayIndexOfEpochDay
import app.flora.ui.components.EmojiBadge
import app.flora.ui.components.EmptyState
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.SurfaceCard
import app.flora.ui.components.Text

/** Вкладка «Сегодня»: задачи по уходу за день, неделю и месяц. */
@Composable
fun TodayScreen(data: AppData, repository: FloraRepository, today: Long, onOpenPlant: (String) -> Unit, onAddPlant: () -> Unit, onAddNote: (String) -> Unit) {
    var mode by remember { mutableStateOf(TodayMode.DAY) }
    val due = tasksDueOnOrBefore(data, today)
    val greeting = when (currentHour()) {
        in 5..11 -> "Доброе утро"
        in 12..17 -> "Добрый день"
        in 18..22 -> "Добрый вечер"
        else -> "Доброй ночи"
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ScreenHeader(greeting, "${formatWeekday(today).replaceFirstChar { it.uppercase() }}, ${formatDateFull(today)}")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Просрочено: ${due.count { it.isOverdue }}", color = MaterialTheme.colorScheme.error)
            Text("Выполнено: ${doneTodayCount(data, today)}", color = MaterialTheme.colorScheme.primary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TodayMode.entries.forEach { m ->
                FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(m.title) })
            }
        }
        if (data.allPlants.none { !it.archived }) {
            EmptyState(
                emoji = "🌱",
                title = "Начните с первого растения",
                text = "Добавьте растение — приложение само составит расписание ухода.",
                actionText = "Добавить растение",
                onAction = onAddPlant,
            )
            return@Column
        }
        when (mode) {
            TodayMode.DAY -> {
                if (due.isEmpty()) {
                    EmptyState("🎉", "На сегодня задач нет", "Все растения политы и подкормлены. Загляните в ближайшие дни.")
                }
                due.forEach { task ->
                    key(task.plan.id) {
                        TaskCard(task, onOpenPlant, dueLabel(task.dueInDays)) { DueActions(task, repository, onAddNote) }
                    }
                }
                val upcoming = upcomingTasks(data, today)
                if (upcoming.isNotEmpty()) {
                    SectionTitle("Ближайшие 7 дней", upcoming.size.toString())
                    upcoming.forEach { TaskCard(it, onOpenPlant, dueLabel(it.dueInDays)) }
                }
            }
            TodayMode.WEEK -> (today..today + 6).forEach { day ->
                SectionTitle(
                    when (day) {
                        today -> "Сегодня"
                        today + 1 -> "Завтра"
                        else -> "${formatWeekday(day).replaceFirstChar { it.uppercase() }}, ${formatDate(day)}"
                    },
                )
                // Overdue tasks are listed under today.
                DayTasks(if (day == today) due else tasksOnDay(data, day), onOpenPlant)
            }
            TodayMode.MONTH -> MonthCalendar(data, today, onOpenPlant)
        }
    }
}

@Composable
private fun MonthCalendar(data: AppData, today: Long, onOpenPlant: (String) -> Unit) {
    var selected by remember { mutableStateOf(today) }
    val first = firstEpochDayOfMonth(today)
    val lead = mondayIndexOfEpochDay(first)
    val length = lengthOfMonth(today)
    SectionTitle(formatMonthYear(today))
    Row {
        for (i in 0 until 7) {
            Text(
                formatWeekdayShort(first - lead + i),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    for (week in 0 until (lead + length + 6) / 7) {
        Row {
            for (i in 0 until 7) {
                val n = week * 7 + i - lead
                if (n !in 0 until length) {
                    Spacer(Modifier.weight(1f))
                    continue
                }
                val day = first + n
                Column(
                    Modifier
                        .weight(1f)
                        .clip(MaterialTheme.shapes.small)
                        .background(if (day == selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .clickable { selected = day }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("${n + 1}", fontWeight = if (day == today) FontWeight.Bold else null)
                    Text(careTypesOnDay(data, day).joinToString("") { it.emoji }, fontSize = 10.sp)
                }
            }
        }
    }
    SectionTitle(formatDateFull(selected))
    DayTasks(tasksOnDay(data, selected), onOpenPlant)
}

@Composable
private fun DayTasks(tasks: List<CareTask>, onOpenPlant: (String) -> Unit) {
    if (tasks.isEmpty()) {
        Text("На этот день задач нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    tasks.forEach { TaskCard(it, onOpenPlant) }
}

@Composable
private fun TaskCard(task: CareTask, onOpenPlant: (String) -> Unit, label: String? = null, actions: @Composable () -> Unit = {}) {
    SurfaceCard {
        Row(
            Modifier.fillMaxWidth().clickable { onOpenPlant(task.plant.id) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EmojiBadge(task.plant.emoji, 40.dp, task.plant.id)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${task.plan.type.title} · ${task.plant.name}", fontWeight = FontWeight.SemiBold)
                if (label != null) {
                    Text(
                        label,
                        color = if (task.isOverdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (task.isFamily) {
                    Text("Семейное растение", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(task.plan.type.emoji, fontSize = 20.sp)
        }
        actions()
    }
}

@Composable
private fun DueActions(task: CareTask, repository: FloraRepository, onAddNote: (String) -> Unit) {
    FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CareButtons(task.plan.id, repository)
        TextButton(onClick = { onAddNote(task.plant.id) }) { Text("📝 Заметка") }
    }
}

/** «Готово» and «Отложить» by 1, 3 or 7 days for one care plan. */
@Composable
internal fun CareButtons(planId: String, repository: FloraRepository) {
    var postpone by remember { mutableStateOf(false) }
    Button(onClick = { repository.completeCare(planId) }) { Text("Готово") }
    Box {
        OutlinedButton(onClick = { postpone = true }) { Text("Отложить") }
        DropdownMenu(expanded = postpone, onDismissRequest = { postpone = false }) {
            listOf("На завтра" to 1, "На 3 дня" to 3, "На неделю" to 7).forEach { (text, days) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        postpone = false
                        repository.postponeCare(planId, days)
                    },
                )
            }
        }
    }
}
