/*
 * Drives the catalog list and species detail composables under Robolectric. It covers search,
 * category chips, opening a species, the care text, the add and diagnostics callbacks, an unknown
 * id, and swapping in a server-supplied catalog. Catalog is shared global state, so the test that
 * replaces it relies on the After hook to restore the seed list for the other tests.
 */
package app.flora.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import app.flora.data.Catalog
import app.flora.data.SpeciesImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogScreensTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Without this reset, the list set by replaceAll would carry into later tests, and seed
     * species such as Монстера would be missing.
     */
    @After
    fun reset() = Catalog.resetToSeed()

    /**
     * Lazy lists compose only visible items, so text below the fold must be scrolled into the tree
     * before it can be found. onNode requires exactly one scrollable container.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * The add callback receives the species, and only its id is recorded.
     */
    private fun detail(id: String, onBack: () -> Unit = {}, onAdd: (String) -> Unit = {}, onDiagnostics: () -> Unit = {}) =
        rule.setContent { SpeciesDetailScreen(id, "http://127.0.0.1:1", onBack, { onAdd(it.id) }, onDiagnostics) }

    @Test
    fun searchMatchesNameOrLatin() {
        rule.setContent { CatalogScreen {} }
        // The lower-case query still finds "Монстера", so matching ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("монст")
        rule.onNodeWithText("Монстера").assertExists()
        rule.onNodeWithText("Сансевиерия").assertDoesNotExist()
        // performTextInput appends, so the field now reads "монстzz". That matches nothing and
        // brings up the empty-result message.
        rule.onNode(hasSetTextAction()).performTextInput("zz")
        rule.onNodeWithText("Ничего не найдено. Попробуйте другое название.").assertExists()
    }

    @Test
    fun categoryChipNarrowsList() {
        rule.setContent { CatalogScreen {} }
        // Choosing the chip keeps only species in that category.
        rule.onNodeWithText("Ампельное").performClick()
        rule.onNodeWithText("Хлорофитум").assertExists()
        rule.onNodeWithText("Монстера").assertDoesNotExist()
    }

    @Test
    fun cardOpensSpecies() {
        var opened: String? = null
        rule.setContent { CatalogScreen { opened = it } }
        rule.onNodeWithText("Монстера").performClick()
        assertEquals("monstera", opened)
    }

    @Test
    fun speciesPageShowsCareAndAddsPlant() {
        var added: String? = null
        detail("monstera", onAdd = { added = it })
        scrollTo("Летом каждые 7 дней, зимой — 10 дней")
        rule.onNodeWithText("Яркий рассеянный, допустима лёгкая полутень").assertExists()
        scrollTo("Добавить себе")
        rule.onNodeWithText("Добавить себе").performClick()
        assertEquals("monstera", added)
    }

    @Test
    fun diagnosticsCardCallsBack() {
        var opened = false
        detail("monstera", onDiagnostics = { opened = true })
        scrollTo("Не нашли причину?")
        rule.onNodeWithText("Не нашли причину?").performClick()
        assertEquals(true, opened)
    }

    @Test
    fun unknownSpeciesShowsHint() {
        var back = false
        detail("nope", onBack = { back = true })
        rule.onNodeWithText("Вернитесь в каталог и выберите растение.").assertExists()
        rule.onNodeWithText("← Назад").performClick()
        assertEquals(true, back)
    }

    @Test
    fun serverCatalogReplacesListAndShowsImageAuthor() {
        val pilea = Catalog.byId("monstera")!!.copy(
            id = "pilea", name = "Пилея",
            images = listOf(SpeciesImage("species/pilea.jpg", "Anna Example", "CC BY-SA 4.0")),
        )
        // setContent may run only once per test, so the switch between screens happens inside one
        // composition driven by this state.
        var open by mutableStateOf<String?>(null)
        rule.setContent {
            val id = open
            if (id == null) CatalogScreen { open = it } else SpeciesDetailScreen(id, "http://127.0.0.1:1", {}, {}, {})
        }
        // The catalog is replaced after composition, which checks that the list already on screen
        // follows the new catalog.
        Catalog.replaceAll(listOf(pilea))
        rule.onNodeWithText("Монстера").assertDoesNotExist()
        rule.onNodeWithText("Пилея").performClick()
        // The attribution line joins the author and license from the species image.
        scrollTo("Фото: Anna Example · CC BY-SA 4.0")
        rule.onNodeWithText("Фото: Anna Example · CC BY-SA 4.0").assertExists()
    }
}
