/*
 * Drives the planting guide and diagnostics composables: catalog filtering by light and watering,
 * propagation guides, expanding articles, the symptom questionnaire with its saved result, and
 * reference search. Expected texts come from the same Catalog, propagationGuides,
 * plantingArticles, symptoms and adviceForAnswers data that the screens use, so the assertions
 * follow content changes.
 */
package app.flora.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.flora.AppEnvironmentRule
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlantingDiagnosticsTest {
    @get:Rule(order = 0) val environment = AppEnvironmentRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tab(text: String) = rule.onNodeWithText(text).performClick()
    private fun exists(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    @Test fun sunAndRareWaterFilterAndReset() {
        rule.setContent { PlantingScreen(onOpenSpecies = {}) }
        // Mirrors the two filters the test selects: light mentions sun but not "без прямого", and
        // summer watering is every 10 days or less often. The count header must show this number.
        val fit = Catalog.all.count {
            val light = it.light.lowercase()
            "солнц" in light && "без прямого" !in light && it.waterSummerDays >= 10
        }
        click("Солнце"); click("Редко")
        exists("Подходит видов: $fit")
        // Монстера does not meet these criteria, so it must be filtered out.
        gone("Монстера")
        click("Сбросить")
        exists("Подходит видов: ${Catalog.all.size}")
    }

    @Test fun guideShowsItsSteps() {
        rule.setContent { PlantingScreen(onOpenSpecies = {}) }
        // Opening the last guide must show its first step, numbered from 1.
        val guide = propagationGuides.last()
        tab("Размножение"); click("${guide.emoji} ${guide.title}")
        exists("1. ${guide.steps.first()}")
    }

    @Test fun openingAnArticleClosesTheOther() {
        rule.setContent { PlantingScreen(onOpenSpecies = {}) }
        // Destructuring takes the first two articles; opening the second must collapse the first.
        val (first, second) = plantingArticles
        tab("Статьи"); click(first.title)
        exists(first.paragraphs.first())
        click(second.title)
        exists(second.paragraphs.first()); gone(first.paragraphs.first())
    }

    @Test fun yellowLeavesResultIsSavedToJournal() {
        val repository = FloraRepository()
        val plant = repository.addPlant(null, "Фикус", "Окно", 14, null, "")
        rule.setContent {
            val data by repository.data.collectAsState()
            DiagnosticsScreen(data, repository)
        }
        val symptom = symptoms.first { it.title == "Жёлтые листья" }
        click("🍃 Листья"); click("Жёлтые листья")
        click("Перелив"); click("Больше двух недель"); click("У окна")
        click("Показать результат")
        exists("• ${symptom.causes.first()}"); exists("• ${symptom.actions.first()}")
        // The advice for each chosen answer, keyed by question, must appear as its own bullet.
        adviceForAnswers(mapOf("change" to "Перелив", "duration" to "Больше двух недель", "place" to "У окна"))
            .forEach { exists("• $it") }
        // Picking the plant row saves the result as a journal entry titled after the symptom.
        click("Сохранить в журнал"); click("🪴  Фикус")
        exists("Сохранено в журнал растения «Фикус».")
        assertTrue(repository.data.value.journal.any { it.plantId == plant.id && it.title == "Диагностика: Жёлтые листья" })
    }

    @Test fun unansweredQuestionKeepsResultClosed() {
        // Reads data.value once without collecting it; these tests never change the repository, so
        // a snapshot is enough.
        rule.setContent { FloraRepository().let { DiagnosticsScreen(it.data.value, it) } }
        // The duration question is left unanswered, so the result button stays disabled and the
        // hint explains why.
        click("🍃 Листья"); click("Жёлтые листья"); click("Перелив"); click("У окна")
        rule.onNodeWithText("Показать результат").assertIsNotEnabled()
        exists("Ответьте на все вопросы, чтобы перейти к результату.")
    }

    @Test fun referenceSearchFindsSpiderMite() {
        rule.setContent { FloraRepository().let { DiagnosticsScreen(it.data.value, it) } }
        click("Справочник")
        // The search narrows the reference list to matching entries.
        rule.onNode(hasSetTextAction()).performTextInput("клещ")
        exists("Паутинный клещ"); gone("Щитовка")
    }
}
