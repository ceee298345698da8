/*
 * Robolectric Compose tests for the recognition dialog and the settings screen, run against an
 * in-process SyncServer on a free loopback port. Each test builds its UI with one of two helpers,
 * recognize or settings. It then drives the UI by its visible Russian labels and checks either the
 * rendered text or the state the screen wrote into the FloraRepository. The environment rule has
 * the lower order, so it wraps the compose rule. tearDown stops the server and puts the shared
 * Catalog back to its seed, because one test replaces it.
 */
package app.flora.ui.screens

import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.flora.AppEnvironmentRule
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import app.flora.data.LanguageSetting
import app.flora.data.Species
import app.flora.data.ThemeMode
import app.flora.platform.PickedPhoto
import app.flora.stub.SyncServer
import app.flora.sync.CatalogResult
import app.flora.sync.SyncApi
import app.flora.sync.closedPort
import app.flora.ui.i18n.LocalAppLanguage
import app.flora.ui.i18n.resolveAppLanguage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class RecognizeSettingsTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Port 0 asks for an ephemeral port, and start() returns the server itself. JUnit makes a new
     * instance for each test, so each test gets its own server and its own empty store.
     */
    private val server = SyncServer(0).start()
    private val url = "http://127.0.0.1:${server.port}"
    /**
     * Lazy, so the repository is first built inside a test body, within the rules' scope, unlike
     * the eager server above. Tests that only use recognize never create one.
     */
    private val repository by lazy { FloraRepository() }

    @After
    fun tearDown() {
        server.stop()
        // pickedPhotoGivesCandidatesAndAddHandsTheSpeciesOn replaces the global Catalog with the
        // server's species, so the seed is restored for the tests that follow.
        Catalog.resetToSeed()
    }

    /**
     * Polls the semantics tree for up to 20 seconds until some node shows the text, or contains it
     * when substring is true. A timeout throws and fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Shows the dialog with the bytes as a photo named p.png. Only the onAdd callback is passed
     * in; the other three are no-ops.
     */
    private fun recognize(bytes: ByteArray, serverUrl: String = url, onAdd: (Species) -> Unit = {}) =
        rule.setContent { RecognitionDialog(serverUrl, PickedPhoto(bytes, "p.png"), {}, onAdd, {}, {}) }

    @Test
    fun pickedPhotoGivesCandidatesAndAddHandsTheSpeciesOn() {
        // Fetches the server's catalog straight through SyncApi so the app's Catalog holds the
        // species list the server serves. The cast throws, and fails the test, if the fetch was
        // not a Success.
        val catalog = runBlocking { SyncApi().run { catalog(url).also { close() } } } as CatalogResult.Success
        Catalog.replaceAll(catalog.response.species)
        var added: Species? = null
        recognize(javaClass.getResource("/media/species/pilea.png")!!.readBytes()) { added = it }
        waitFor("ЛУЧШЕЕ СОВПАДЕНИЕ")
        rule.onNodeWithText("Другие варианты").assertExists()
        // Index 0 is the first Добавить node in the tree. The assertion expects it to add pilea,
        // the plant whose photo was sent.
        rule.onAllNodesWithText("Добавить")[0].performScrollTo().performClick()
        assertEquals("pilea", added?.id)
    }

    @Test
    fun nonImageBytesFail() {
        // The bytes are not an image, so the test expects the dialog's failure message in place of
        // candidates.
        recognize("not an image".toByteArray())
        waitFor("Не удалось распознать растение. Попробуйте другое фото.")
    }

    @Test
    fun noServerFailsToConnect() {
        // The test expects no server to answer at this URL. Only the message prefix ending in ': '
        // is matched, because the rest of the message carries the error.
        recognize(byteArrayOf(1, 2, 3), "http://127.0.0.1:${closedPort()}")
        waitFor("Не удалось подключиться: ", substring = true)
    }

    private fun settings(serverUrl: String = url) {
        // Saves the server URL before composing, so the first frame already uses it.
        repository.updateSettings(repository.data.value.settings.copy(serverUrl = serverUrl))
        rule.setContent {
            val data by repository.data.collectAsState()
            // The language is resolved from the stored setting each time data changes. That is how
            // the switch in themeAndLanguageApplyAtOnce reaches the labels at once.
            CompositionLocalProvider(LocalAppLanguage provides resolveAppLanguage(data.settings.language)) {
                SettingsScreen(data, repository)
            }
        }
    }

    /**
     * The button defaults to the sign-in label; the registration test passes its own label.
     */
    private fun signIn(email: String, password: String, button: String = "Войти") {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput(password)
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test
    fun registeringSignsIn() {
        settings()
        rule.onNodeWithText("Регистрация").performScrollTo().performClick()
        rule.onNodeWithText("Имя (необязательно)").performTextInput("Аня")
        signIn("a@test.ru", "password1", "Создать аккаунт")
        // The stub stores the trimmed name it is given, so the greeting shows Аня. A non-blank
        // token shows the reply's token was saved in the settings.
        waitFor("Вы вошли как Аня")
        assertTrue(repository.data.value.settings.serverToken.isNotBlank())
    }

    @Test
    fun badEmailAndShortPasswordAreCheckedBeforeAnyRequest() {
        // The URL has nothing listening. Any request that got past validation would end in a
        // connection error, not in the field messages checked here, and no token could be saved.
        settings("http://127.0.0.1:${closedPort()}")
        signIn("mail", "short")
        rule.onNodeWithText("Введите корректный email").assertExists()
        rule.onNodeWithText("Email").performTextInput("@a.ru")
        rule.onNodeWithText("Войти").performClick()
        rule.onNodeWithText("Пароль должен быть не короче 8 символов").assertExists()
        assertTrue(repository.data.value.settings.serverToken.isBlank())
    }

    @Test
    fun wrongPasswordIsRefused() {
        // The account is registered through the API, not the UI, so the screen only sees the
        // wrong-password login. The stub refuses that with 401 invalid_credentials.
        runBlocking { SyncApi().run { register(url, "Аня", "a@test.ru", "password1").also { close() } } }
        settings()
        signIn("a@test.ru", "password2")
        waitFor("Неверный email или пароль")
    }

    @Test
    fun themeAndLanguageApplyAtOnce() {
        settings()
        rule.onNodeWithText("Тёмная").performScrollTo().performClick()
        rule.onNodeWithText("English").performScrollTo().performClick()
        assertEquals(ThemeMode.DARK, repository.data.value.settings.themeMode)
        assertEquals(LanguageSetting.EN, repository.data.value.settings.language)
        // App theme is an English label. Finding it proves the screen recomposed in the new
        // language without a restart.
        rule.onNodeWithText("App theme").assertExists()
    }

    @Test
    fun resetAfterConfirmEmptiesPlants() {
        repository.addPlant(Catalog.byId("monstera"), "Монстера", "Кухня", 14, null, "")
        settings()
        rule.onNodeWithText("Сбросить все данные").performScrollTo().performClick()
        // The first click only opens a confirmation, and this click confirms it. The plants must
        // be empty right after, with no waiting.
        rule.onNodeWithText("Сбросить").performClick()
        assertTrue(repository.data.value.plants.isEmpty())
    }

    @Test
    fun backupRestoresOnAResetApp() {
        repository.addPlant(Catalog.byId("monstera"), "Монстера", "Кухня", 14, null, "")
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        val uri = Uri.parse("content://documents/backup.json")
        val saved = ByteArrayOutputStream()
        // Robolectric's shadow resolver hands writeBackup this in-memory stream for the uri. The
        // bytes it writes are then fed back as the input stream below.
        shadowOf(resolver).registerOutputStream(uri, saved)
        assertTrue(writeBackup(resolver, uri, repository))
        // Clears the plants, so the restored list can only come from the backup.
        repository.resetAllData()
        shadowOf(resolver).registerInputStream(uri, saved.toByteArray().inputStream())
        assertEquals("Данные восстановлены.", restoreBackup(resolver, uri, repository))
        assertEquals(listOf("Монстера"), repository.data.value.plants.map { it.name })
    }
}
