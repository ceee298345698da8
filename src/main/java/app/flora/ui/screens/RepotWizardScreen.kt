/*
 * A seven-step repotting guide for one plant: a progress bar, the current step's card, and
 * Back/Next buttons that move a step index through the fixed `steps` list. On the last step, an
 * extra card collects the new pot diameter with a slider and a free-text note. Pressing the final
 * button passes both to `repository.completeRepot` and then calls `onDone`. The step, diameter and
 * note are held in Compose state keyed by `plantId`. If the id matches no plant in `data`, the
 * screen asks to go back instead of rendering.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.flora.data.AppData
import app.flora.data.CareType
import app.flora.data.FloraRepository
import app.flora.ui.components.EmojiBadge
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.Text

import kotlin.math.roundToInt

/**
 * Each entry gives `RepotStep` an emoji, a title, an intro line and a list of bullets, which the
 * step card shows in that order. The order of the list is the order of the wizard, and only the
 * final entry gets the diameter and note inputs and the completion button, because `isLast`
 * compares against `steps.lastIndex`.
 */
private val steps = listOf(
    RepotStep(
        "🔍", "Проверьте необходимость",
        "Пересадка — это стресс. Делайте её только при реальной потребности.",
        listOf(
            "Корни выглядывают из дренажных отверстий.",
            "Вода уходит слишком быстро, а ком плотно оплетён корнями.",
            "Грунт уплотнился, истощился или покрылся налётом.",
            "Растение перестало расти, хотя условия в норме.",
            "Не пересаживайте в период покоя, во время болезни и сразу после покупки.",
        ),
    ),
    RepotStep(
        "🪴", "Подберите горшок",
        "Новый горшок должен быть больше прежнего, но не «на вырост».",
        listOf(
            "Диаметр на 2–4 см больше текущего.",
            "Обязательны дренажные отверстия.",
            "Керамика или качественный пластик — без трещин.",
            "Для высоких растений выбирайте устойчивое основание.",
        ),
    ),
    RepotStep(
        "🌱", "Подготовьте грунт",
        "Состав зависит от вида растения.",
        listOf(
            "Большинству подойдёт универсальный грунт с перлитом (примерно 30%).",
            "Суккулентам и кактусам — минеральный субстрат с песком и пемзой.",
            "Орхидеям — кора средней фракции, мох и керамзит.",
            "Не используйте старый грунт из горшка.",
        ),
    ),
    RepotStep(
        "🪨", "Сделайте дренаж",
        "Дренаж защищает корни от застоя воды.",
        listOf(
            "Керамзит слоем 2–3 см на дно.",
            "Для орхидей дренаж не утрамбовывают.",
            "Проверьте, что вода свободно выходит из отверстий.",
        ),
    ),
    RepotStep(
        "🤲", "Пересадите растение",
        "Работайте аккуратно, чтобы не повредить корни.",
        listOf(
            "Полейте растение за день до пересадки.",
            "Придержите ком руками, переверните горшок и аккуратно извлеките.",
            "Осмотрите корни, удалите гнилые и сухие стерильным инструментом.",
            "Установите растение по центру, расправьте корни.",
            "Засыпьте грунтом, не заглубляя корневую шейку.",
            "Уплотните грунт и полейте тёплой водой.",
        ),
    ),
    RepotStep(
        "🌤️", "Помогите адаптироваться",
        "Первые две недели — самые важные.",
        listOf(
            "Поставьте в рассеянный свет, без прямого солнца.",
            "Не подкармливайте 4–6 недель.",
            "Поливайте умеренно, ориентируясь на грунт.",
            "Лёгкое увядание и сброс старых листьев допустимы.",
        ),
    ),
    RepotStep(
        "📝", "Зафиксируйте результат",
        "Запишите новый размер горшка — приложение пересчитает следующий срок.",
        listOf(
            "Укажите диаметр нового горшка.",
            "Добавьте заметку о состоянии корней и грунте.",
            "Следующая пересадка будет запланирована автоматически.",
        ),
    ),
)

/**
 * `data` is read only to find the plant and its repot plan, so the screen changes nothing itself
 * until the final button calls the repository.
 */
@Composable
fun RepotWizardScreen(
    data: AppData,
    plantId: String,
    repository: FloraRepository,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val plant = data.plants.firstOrNull { it.id == plantId }
    // Calling `onBack` inside a `LaunchedEffect` runs it after composition rather than during it,
    // keyed so it fires once per missing id. The early `return` keeps the rest of the body from
    // touching a null plant.
    if (plant == null) { LaunchedEffect(plantId) { onBack() }; return }

    // Keying every `remember` on `plantId` resets the step, diameter and note when the screen is
    // reused for another plant.
    var stepIndex by remember(plantId) { mutableStateOf(0) }
    // The default diameter is the current pot plus 3 cm, clamped to the slider's 6..40 range. For
    // example, 12 gives 15, 38 gives 40 (41 clamped) and 2 gives 6 (5 clamped).
    var newPot by remember(plantId) { mutableStateOf((plant.potDiameterCm + 3).coerceIn(6, 40).toFloat()) }
    var note by remember(plantId) { mutableStateOf("") }

    // `stepIndex` stays within `0..lastIndex` because Back only decrements above 0 and Next only
    // increments when not on the last step, so this lookup cannot go out of bounds.
    val step = steps[stepIndex]
    val isLast = stepIndex == steps.lastIndex
    // This takes the first care plan of type REPOT for this plant. With no such plan,
    // `repotMonths` is null and the next-repot hint is hidden.
    val plan = data.plans.firstOrNull { it.plantId == plantId && it.type == CareType.REPOT }
    // This is whole-number division of `summerDays` by 30 with a floor of 1. For example, 365 days
    // gives 12 months, and 20 days gives 0, which is raised to 1.
    val repotMonths = plan?.let { (it.summerDays / 30).coerceAtLeast(1) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        ScreenHeader("Пересадка", plant.name, onBack)
        Spacer(Modifier.height(12.dp))

        // Progress counts the current step as done, so the first of seven steps shows about 0.14
        // and the last shows a full bar.
        LinearProgressIndicator(
            progress = { (stepIndex + 1f) / steps.size },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
        )
        Spacer(Modifier.height(6.dp))
        Text("Шаг ${stepIndex + 1} из ${steps.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(12.dp))

        // `weight(1f)` gives the scrolling content only the height left over, which keeps the
        // button row fixed at the bottom while long steps scroll.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The seed is the plant id with the step index appended as text, for
                        // example "p1" + 2 gives "p1"2, so it differs for each step and each
                        // plant.
                        EmojiBadge(step.emoji, 52.dp, accentSeed = plant.id + stepIndex)
                        Spacer(Modifier.width(12.dp))
                        Text(step.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(step.intro, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(10.dp))
                    step.bullets.forEach { b ->
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 3.dp)) {
                            Text("•", color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(b, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            // The inputs appear only on the final step, but their state survives going back and
            // forward because it lives outside this block.
            if (isLast) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    Column(Modifier.padding(18.dp)) {
                        // The label rounds the same way as the saved value, so the number shown
                        // matches what `completeRepot` receives.
                        Text("Новый диаметр горшка: ${newPot.roundToInt()} см", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        // 33 steps over 6..40 snap the slider to whole centimetres
                        Slider(value = newPot, onValueChange = { newPot = it }, valueRange = 6f..40f, steps = 33)
                        // The hint reflects the plan as it is in the current `data`. It does not
                        // depend on the diameter chosen on the slider.
                        if (repotMonths != null) {
                            Text(
                                "Следующая пересадка — примерно через $repotMonths мес.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // The note may be left empty and is passed on as is.
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Заметка") },
                            placeholder = { Text("Как прошла пересадка?") },
                            minLines = 2,
                            shape = MaterialTheme.shapes.medium,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled on the first step, and the check inside `onClick` repeats
            // that guard.
            OutlinedButton(onClick = { if (stepIndex > 0) stepIndex-- }, enabled = stepIndex > 0) { Text("Назад") }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    if (isLast) {
                        // The diameter is rounded to whole centimetres here. The repository call
                        // comes before `onDone`, so it is made before the callback runs.
                        repository.completeRepot(plant.id, newPot.roundToInt(), note)
                        onDone()
                    } else stepIndex++
                },
            ) { Text(if (isLast) "Завершить пересадку" else "Далее") }
        }
    }
}
