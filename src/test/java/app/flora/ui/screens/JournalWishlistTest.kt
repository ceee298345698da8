/*
 * Renders the journal and wishlist screens against a FloraRepository. It checks filtering, the
 * empty state, adding and editing wishes, moving a wish into the acquired list, and confirmed
 * deletion. Each screen collects repo.data as state, so changes made through the repository or
 * through clicks show up after recomposition. AppEnvironmentRule is ordered outside the compose
 * rule.
 */
package app.flora.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.flora.AppEnvironmentRule
import app.flora.data.CareType
import app.flora.data.FloraRepository
import app.flora.platform.loadWishlistPhoto
import app.flora.platform.saveWishlistPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalWishlistTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * lazy defers building the repository to the test body, which runs inside both rules, instead
     * of at instance creation before any rule applies.
     */
    private val repo by lazy { FloraRepository() }

    private fun journal(onOpen: (String) -> Unit = {}) = rule.setContent {
        val data by repo.data.collectAsState()
        JournalScreen(data, onOpen)
    }

    private fun wishlist() = rule.setContent {
        val data by repo.data.collectAsState()
        WishlistScreen(data, repo, onBack = {})
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    @Test
    fun journalFiltersCareRepotAndNotesAndOpensThePlant() {
        val plant = repo.addPlant(null, "Фикус", "Кухня", 12, null, "")
        // Marks the water plan done, so the journal has a care entry alongside the note, the repot
        // and the plant-added entry.
        repo.completeCare(repo.data.value.plans.first { it.type == CareType.WATER }.id)
        repo.addNote(plant.id, "Новый лист")
        repo.completeRepot(plant.id, 16, "")
        var opened: String? = null
        journal { opened = it }
        shown("Сегодня")
        // Scrolling to the plant-added entry proves it is listed before filtering, so its absence
        // under the care filter means something.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Растение добавлено"))
        click("Уход")
        // The care filter shows watering and repotting but hides notes and the plant-added entry.
        shown("Полив"); shown("Пересадка"); gone("Новый лист"); gone("Растение добавлено")
        click("Заметки")
        shown("Новый лист"); gone("Полив"); gone("Пересадка")
        click("Новый лист")
        assertEquals(plant.id, opened)
    }

    @Test
    fun emptyJournalSaysSo() {
        journal()
        shown("Журнал пуст")
    }

    @Test
    fun wishAddsThroughTheDialogOnlyWithAName() {
        wishlist()
        rule.onNodeWithContentDescription("Добавить").performClick()
        // Save stays disabled while the name is empty.
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        rule.onNodeWithText("Название").performTextInput("Монстера")
        rule.onNodeWithText("Где купить / цена").performTextInput("Цветочный, 900 ₽")
        rule.onNodeWithText("Сохранить").assertIsEnabled().performClick()
        // The header counts wanted and acquired wishes.
        shown("Хочу: 1 · В коллекции: 0"); shown("Цветочный, 900 ₽")
        assertEquals("Монстера", repo.data.value.wishlist.single().name)
    }

    @Test
    fun wishEditsKeepingItsPhoto() {
        val photo = saveWishlistPhoto(byteArrayOf(1, 2, 3), "p.jpg")
        repo.addWishlistItem("Монстера", photoFileName = photo)
        wishlist()
        click("Изменить")
        rule.onNodeWithText("Название").performTextReplacement("Монстера Тай")
        click("Сохранить")
        shown("Монстера Тай")
        // Editing the name through the dialog must carry the existing photo file name over
        // unchanged.
        assertEquals(photo, repo.data.value.wishlist.single().photoFileName)
    }

    @Test
    fun acquiredWishMovesToTheAcquiredChip() {
        repo.addWishlistItem("Монстера")
        wishlist()
        // Marking the wish acquired moves it out of the default list and updates both counters.
        click("В коллекцию")
        gone("Монстера"); shown("Хочу: 0 · В коллекции: 1")
        // The acquired chip lists it again, with the action to move it back.
        click("Куплено")
        shown("Монстера"); shown("Вернуть в хочу")
    }

    @Test
    fun deletedWishTakesItsPhotoAfterConfirm() {
        val photo = saveWishlistPhoto(byteArrayOf(1, 2, 3), "p.jpg")!!
        repo.addWishlistItem("Монстера", photoFileName = photo)
        wishlist()
        click("Удалить")
        // The first click only opens the confirmation that names the wish.
        shown("«Монстера» исчезнет из списка.")
        // With the dialog open, two nodes are labelled Удалить; the last one is the dialog's
        // confirm button.
        rule.onAllNodesWithText("Удалить").onLast().performClick()
        gone("Монстера")
        assertEquals(emptyList<Any>(), repo.data.value.wishlist)
        // Deleting the wish also removes its photo file.
        assertNull(loadWishlistPhoto(photo))
    }
}
