/*
 * Covers the add-plant dialog, plant detail, plants list and repot wizard composables under
 * Robolectric, backed by a FloraRepository whose data flow each screen collects. Tests act by
 * clicking and typing, then read repo.data.value directly to check the stored plants, plans and
 * journal. Due dates are computed from todayEpochDay and the plan's own intervalFor for the
 * current month, so the assertions hold on any test date.
 */
package app.flora.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.flora.AppEnvironmentRule
import app.flora.data.CareType
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import app.flora.data.Species
import app.flora.platform.loadPlantPhoto
import app.flora.platform.monthOfEpochDay
import app.flora.platform.savePlantPhoto
import app.flora.platform.todayEpochDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PlantScreensTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val repo by lazy { FloraRepository() }
    /**
     * These getters re-read on every access, so plants reflects the latest repository value after
     * each click.
     */
    private val monstera get() = Catalog.byId("monstera")!!
    private val plants get() = repo.data.value.plants

    private fun dialog(species: Species?) = rule.setContent {
        val data by repo.data.collectAsState()
        AddPlantDialog(data, repo, species) {}
    }

    /**
     * Adds a monstera before setting content and returns its id, so tests can both click through
     * the screen and look the plant up.
     */
    private fun detail(onBack: () -> Unit = {}): String {
        val id = repo.addPlant(monstera, "Монстера", "Гостиная", 14, 3, "").id
        rule.setContent {
            val data by repo.data.collectAsState()
            PlantDetailScreen(data, id, repo, "", onBack, {}, {})
        }
        return id
    }

    /**
     * Scrolls first so that the node is on screen before the click, since controls lower in the
     * column may be outside the viewport.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun addsSpeciesPlantWateredThreeDaysAgo() {
        dialog(monstera)
        // Clicking Сегодня and then 3 дня назад sets the last watering three days back.
        click("Сегодня")
        rule.onNodeWithText("3 дня назад").performClick()
        rule.onNodeWithText("Добавить").performClick()
        val plant = plants.single()
        assertEquals("Монстера" to "monstera", plant.name to plant.speciesId)
        val water = repo.data.value.plans.single { it.type == CareType.WATER }
        val today = todayEpochDay()
        // The next watering counts from three days back: if intervalFor gives 7 this month, the
        // plan is due at today + 4.
        assertEquals(today - 3 + water.intervalFor(monthOfEpochDay(today)), water.nextDueEpochDay)
    }

    @Test
    fun addsOwnPlant() {
        dialog(null)
        rule.onNodeWithText("Название").performTextInput("  Кактус на кухне ")
        rule.onNodeWithText("Добавить").performClick()
        // Surrounding spaces are trimmed, and a plant without a species has a null speciesId.
        assertEquals(listOf("Кактус на кухне" to null), plants.map { it.name to it.speciesId })
    }

    @Test
    fun blankNameAddsNothing() {
        dialog(null)
        // The disabled button ignores the click, so nothing is stored.
        rule.onNodeWithText("Добавить").assertIsNotEnabled().performClick()
        assertTrue(plants.isEmpty())
    }

    @Test
    fun showsPlansWithSchedules() {
        detail()
        // A species plant gets water, feeding and repot plans, each with its own schedule text.
        listOf("Летом каждые 7 дней, зимой — 10 дней", "Каждые 30 дней", "Каждые 24 мес.", "💧 Полив", "🌱 Подкормка", "🪴 Пересадка")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun plantsTabShowsNextTaskAndTheArchiveOnRequest() {
        val id = repo.addPlant(monstera, "Монстера", "Гостиная", 14, 30, "").id
        repo.setArchived(repo.addPlant(null, "Фикус", "Кухня", 12, 0, "").id, true)
        var opened: String? = null
        rule.setContent { PlantsScreen(repo.data.collectAsState().value, "", todayEpochDay(), { opened = it }, {}, {}, {}) }
        // The list card shows the next task due for the plant.
        rule.onNodeWithText("💧 Полив · Сегодня").assertExists()
        rule.onNodeWithText("Недавно дома").assertExists()
        rule.onNodeWithText("Монстера").performClick()
        assertEquals(id, opened)
        // Archived plants stay hidden until the archive toggle is used; its label carries the
        // archived count, 1 here.
        rule.onNodeWithText("Фикус").assertDoesNotExist()
        rule.onNodeWithText("Показать архив (1)").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Фикус"))
    }

    @Test
    fun completesCare() {
        detail()
        // The first Готово belongs to the water plan. Completing it today sets the next due day to
        // today plus the current interval.
        rule.onAllNodesWithText("Готово")[0].performScrollTo().performClick()
        val water = repo.data.value.plans.single { it.type == CareType.WATER }
        val today = todayEpochDay()
        assertEquals(today + water.intervalFor(monthOfEpochDay(today)), water.nextDueEpochDay)
        // After completion, exactly one node carries the exact text Полив.
        rule.onAllNodesWithText("Полив").assertCountEquals(1)
    }

    @Test
    fun editsPlant() {
        detail()
        click("Редактировать")
        rule.onNodeWithText("Название").performTextReplacement("Монстера у окна")
        rule.onNodeWithText("Сохранить").performClick()
        assertEquals("Монстера у окна", plants.single().name)
        rule.onNodeWithText("Монстера у окна").assertExists()
    }

    @Test
    fun archivesAndRestores() {
        detail()
        click("В архив")
        // Archiving hides all care actions, and restoring brings back one Готово per plan, three
        // for this species.
        rule.onNodeWithText("Растение в архиве — задачи не показываются.").assertExists()
        rule.onNodeWithText("Готово").assertDoesNotExist()
        click("Вернуть из архива")
        assertEquals(false, plants.single().archived)
        rule.onAllNodesWithText("Готово").assertCountEquals(3)
    }

    @Test
    fun deletesAfterConfirm() {
        var back = false
        detail { back = true }
        click("Удалить")
        rule.onNodeWithText("«Монстера» и вся история ухода будут удалены с этого устройства. Отменить действие нельзя.").assertExists()
        // The same two-button case as above: the last Удалить is the dialog's confirm.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        assertTrue(plants.isEmpty() && back)
        // The screen stays composed after deletion and, with the id gone from data, shows the
        // not-found state.
        rule.onNodeWithText("Растение не найдено").assertExists()
    }

    @Test
    fun showsAndDeletesPhoto() {
        // Encodes a real 8×8 PNG, so the photo is valid image data rather than arbitrary bytes.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val id = detail()
        val file = savePlantPhoto(bytes, "leaf.png")!!
        // The photo is attached after composition, so the screen must pick it up through the
        // collected state.
        repo.addPlantPhoto(id, file)
        rule.onNodeWithContentDescription("Фото растения").assertExists()
        click("Убрать фото")
        assertTrue(plants.single().photos.isEmpty())
        // Removing the photo detaches it from the plant and deletes the stored file.
        assertNull(loadPlantPhoto(file))
    }

    @Test
    fun repotWizardWalksItsStepsAndRecordsTheNewPot() {
        val id = repo.addPlant(monstera, "Монстера", "Гостиная", 14, 3, "").id
        var done = false
        rule.setContent { RepotWizardScreen(repo.data.collectAsState().value, id, repo, {}, { done = true }) }
        // Six Далее clicks reach the last step, where the wizard proposes 17 cm for this plant's
        // 14 cm pot.
        repeat(6) { rule.onNodeWithText("Далее").performClick() }
        rule.onNodeWithText("Новый диаметр горшка: 17 см").assertExists()
        rule.onNodeWithText("Заметка").performTextInput("Корни здоровы")
        rule.onNodeWithText("Завершить пересадку").performClick()
        assertEquals(17 to todayEpochDay(), plants.single().let { it.potDiameterCm to it.lastRepotEpochDay })
        // The journal note joins the new size with the typed text.
        assertEquals("Новый горшок: 17 см. Корни здоровы", repo.data.value.journal.last().note)
        assertTrue(done)
    }
}
