package app.flora.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

@RunWith(RobolectricTestRunner::class)
class SyncSettingsCardTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val server = SyncServer(0).start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun conflictOffersItsChoicesAndMergeUploadsBoth() {
        val url = "http://127.0.0.1:${server.port}"
        // Another device has pushed first.
        val api = SyncApi()
        val token = runBlocking {
            api.register(url, "Аня", "anya@example.org", "password1").getOrThrow().token
                .also { api.push(url, it, 0, AppData(plants = listOf(plant("other")))) }
        }
        api.close()
        val repository = FloraRepository()
        repository.updateSettings(repository.data.value.settings.copy(serverUrl = url, serverToken = token))
        repository.addPlant(null, "Фикус", "Кухня", 12, null, "")
        rule.setContent {
            val data by repository.data.collectAsState()
            SyncSettingsCard(data, repository)
        }
        rule.onNodeWithText("Синхронизировать").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Конфликт версий")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Скачать с сервера").assertExists()
        rule.onNodeWithText("Загрузить локальные поверх сервера").assertExists()
        rule.onNodeWithText("Объединить данные и загрузить").performClick()
        rule.waitUntil(10_000) { repository.data.value.settings.serverRevision == 2L }
        assertEquals(setOf("other", "Фикус"), repository.data.value.plants.map { it.name }.toSet())
    }
}
