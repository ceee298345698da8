/*
 * Drives the whole app under Robolectric. Each test launches MainActivity through
 * ActivityScenario, clicks Compose nodes found by their texts, and then checks the repository, the
 * home widget, the digest receiver or the WorkManager queue. AppEnvironmentRule runs before the
 * compose rule, so WorkManager and FloraAndroid are ready before any activity starts. Tests that
 * need particular settings write them through a fresh FloraRepository before launching, so
 * start-up reads them. The test that changes the shared Catalog restores its seed in a finally
 * block.
 */
package app.flora.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.flora.AppEnvironmentRule
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import app.flora.data.LanguageSetting
import app.flora.stub.SyncServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 makes this the outer rule, so its before() runs ahead of the empty compose rule. The
     * empty rule launches nothing itself, which leaves each test free to seed settings before
     * calling launch().
     */
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Back goes through the activity's OnBackPressedDispatcher on its main thread, so any
     * registered back callbacks handle it.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun screensOpenFromTheStartAndBackReturns() {
        val scenario = launch()
        scenario.onActivity { // the digest's permission is asked at start
            // single() also fails if that last request asked for more than one permission.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        rule.onNodeWithText("Растения").performClick()
        rule.onNodeWithText("Пока нет растений").assertExists()
        rule.onNodeWithText("Смотреть").assertExists() // the house ad once both networks give no fill
        rule.onNodeWithText("Ещё").performClick()
        // The entry may sit below the visible part of the list, so it is scrolled into view before
        // the click.
        rule.onNodeWithText("Семья").performScrollTo().performClick()
        rule.onNodeWithText("Общие растения и уведомления").assertExists()
        // Back from the family screen is expected to land on the tools-and-settings screen opened
        // by "Ещё".
        scenario.back()
        rule.onNodeWithText("Инструменты и настройки").assertExists()
        // Repot a catalog species: the plant is added, then its wizard opens.
        rule.onNodeWithText("Пересадка").performScrollTo().performClick()
        rule.onNodeWithText("Из каталога").performClick()
        rule.onNodeWithText("🌿  Монстера").performClick()
        // Choosing the species both adds the plant and opens the repot wizard at its first of
        // seven steps.
        rule.onNodeWithText("Шаг 1 из 7").assertExists()
        scenario.back()
        rule.onNodeWithText("Инструменты и настройки").assertExists()
        // A new repository reads back the plant that the UI flow added, so the flow must have
        // saved it.
        assertEquals("Монстера", FloraRepository().data.value.plants.single().name)
        rule.onNodeWithText("Смотреть").performClick()
        rule.onNodeWithText("Название или латынь").assertExists()
    }

    @Test
    fun catalogIsRefreshedFromTheServerAtStart() {
        // Port 0 lets the stub bind to any free port; the URL below is built from the port it
        // actually got.
        val server = SyncServer(0).start()
        try {
            val repository = FloraRepository()
            repository.updateSettings(repository.data.value.settings.copy(serverUrl = "http://127.0.0.1:${server.port}"))
            launch()
            // The refresh runs asynchronously, so the test polls for up to 10 s until "strelitzia"
            // shows up in the catalog.
            rule.waitUntil(10_000) { Catalog.byId("strelitzia") != null }
        } finally {
            server.stop()
            // Catalog is global state, so its seed is restored even when the wait times out.
            Catalog.resetToSeed()
        }
    }

    @Test
    fun languageSettingSwitchesToEnglish() {
        val repository = FloraRepository()
        repository.updateSettings(repository.data.value.settings.copy(language = LanguageSetting.EN))
        launch()
        rule.onNodeWithText("Plants").performClick()
        rule.onNodeWithText("No plants yet").assertExists()
    }

    @Test
    fun widgetShowsTheDueTasks() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(TodayWidgetProvider::class.java, R.layout.widget_today)
        // The plant was last watered 20 days ago, and the widget is expected to show its watering
        // as the single task due today.
        FloraRepository().addPlant(Catalog.byId("monstera"), "Монстера у окна", "Гостиная", 14, 20, "")
        // Pushes the views to every widget right away instead of waiting for an update broadcast.
        TodayWidgetProvider.updateAll(context)
        val view = widgets.getViewFor(id)
        assertEquals("Задач на сегодня: 1", view.findViewById<TextView>(R.id.widget_count).text)
        assertEquals("💧 Монстера у окна", view.findViewById<TextView>(R.id.widget_task).text)
    }

    @Test
    fun digestPostsTheDueCountOnlyWhileNotificationsAreOn() {
        // With the permission granted, only the notificationsEnabled setting decides whether
        // anything is posted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val repository = FloraRepository()
        repository.addPlant(Catalog.byId("monstera"), "Монстера", "Гостиная", 14, 20, "")
        repository.updateSettings(repository.data.value.settings.copy(notificationsEnabled = false))
        // The receiver is called directly with an empty Intent, so no alarm has to fire.
        DigestReceiver().onReceive(context, android.content.Intent())
        assertEquals(0, notifications.allNotifications.size)
        repository.updateSettings(repository.data.value.settings.copy(notificationsEnabled = true))
        DigestReceiver().onReceive(context, android.content.Intent())
        val posted = notifications.allNotifications.single()
        assertEquals("Задач по уходу: 1. Проверьте список на сегодня.", shadowOf(posted).contentText)
    }

    @Test
    fun syncWorkIsEnqueuedWithATokenOnly() {
        // Only ENQUEUED work under the unique name "flora-sync" counts.
        fun syncWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("flora-sync").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
        // The first launch has no token, so no sync work may be queued.
        launch().close()
        assertTrue(syncWork().isEmpty())
        val repository = FloraRepository()
        repository.updateSettings(repository.data.value.settings.copy(serverToken = "token"))
        launch()
        // Lets start-up finish before the queue is read.
        rule.waitForIdle()
        assertEquals(1, syncWork().size)
    }
}
