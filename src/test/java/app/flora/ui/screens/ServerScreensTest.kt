/*
 * Compose tests for SyncSettingsCard and FamilyScreen against an in-process stub server on an
 * ephemeral loopback port, one server per test instance. Each test takes a repository already
 * signed in by signedIn and composes one screen over that repository's data flow. It then presses
 * buttons by label and checks the repository's state, polling wherever the screen's work finishes
 * later.
 */
package app.flora.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.flora.AppEnvironmentRule
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.stub.SyncServer
import app.flora.sync.SyncApi
import app.flora.sync.plant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens that talk to the sync server: the sync card and the family screen. */
@RunWith(RobolectricTestRunner::class)
class ServerScreensTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val server = SyncServer(0).start()
    private val url = "http://127.0.0.1:${server.port}"

    @After
    fun tearDown() = server.stop()

    /** Registers an account, lets it push [remote] first when given, and signs a repository in. */
    private fun signedIn(remote: AppData? = null): FloraRepository {
        val api = SyncApi()
        val token = runBlocking {
            // When remote is given, it is pushed at base revision 0. The stub accepts that on a
            // fresh account and stores it as revision 1.
            api.register(url, "Аня", "anya@example.org", "password1").getOrThrow().token
                .also { if (remote != null) api.push(url, it, 0, remote) }
        }
        api.close()
        // Only the URL and token are set, and serverRevision stays as the repository starts it.
        // The conflict test expects that value to clash with the remote revision 1.
        return FloraRepository().apply { updateSettings(data.value.settings.copy(serverUrl = url, serverToken = token)) }
    }

    /**
     * Waits up to 10 seconds for any node that matches. Unlike onNodeWithText, it does not fail at
     * once when the node has not appeared yet.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // The buttons stay disabled while a request (the opening refresh too) runs.
    private fun clickWhenEnabled(text: String) =
        (hasText(text) and hasClickAction() and isEnabled()).let { waitFor(it); rule.onNode(it).performScrollTo().performClick() }

    @Test
    fun conflictOffersItsChoicesAndMergeUploadsBoth() {
        // Another device has pushed first.
        val repository = signedIn(AppData(plants = listOf(plant("other"))))
        // A local plant gives the merge data from both sides: this one and the remote plant
        // "other".
        repository.addPlant(null, "Фикус", "Кухня", 12, null, "")
        rule.setContent {
            val data by repository.data.collectAsState()
            SyncSettingsCard(data, repository)
        }
        rule.onNodeWithText("Синхронизировать").performClick()
        waitFor(hasText("Конфликт версий"))
        rule.onNodeWithText("Скачать с сервера").assertExists()
        rule.onNodeWithText("Загрузить локальные поверх сервера").assertExists()
        rule.onNodeWithText("Объединить данные и загрузить").performClick()
        // The remote push made revision 1, so revision 2 means the merged data was accepted as the
        // next push. The check is polled because the upload finishes after the click returns.
        rule.waitUntil(10_000) { repository.data.value.settings.serverRevision == 2L }
        // Compared as sets, because only which plants survive is checked, not their order.
        assertEquals(setOf("other", "Фикус"), repository.data.value.plants.map { it.name }.toSet())
    }

    @Test
    fun familyScreenCreatesAFamilyAndInvitesByEmail() {
        val repository = signedIn()
        rule.setContent {
            val data by repository.data.collectAsState()
            FamilyScreen(data, repository) {}
        }
        // The stub stores the name exactly as the request sends it, so the Моя семья checked below
        // comes from the app.
        clickWhenEnabled("Создать семью")
        waitFor(hasText("Пригласить по email"))
        assertEquals("Моя семья", repository.data.value.family?.name)
        rule.onNodeWithText("Email").performTextInput("boris@example.org")
        clickWhenEnabled("Отправить приглашение")
        waitFor(hasText("Ожидают принятия"))
        // The stub keeps one invite per email, so a double send would still leave just this
        // address.
        assertEquals(listOf("boris@example.org"), repository.data.value.family!!.invites.map { it.email })
    }
}
