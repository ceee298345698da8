/*
 * Runs SyncWorker once against a local SyncServer stub. SyncApi is used alongside it to register
 * an account and to read or write the server state directly. Every test gets a fresh server on a
 * free port, and tearDown closes the api, the executor and the server. The worker takes its URL
 * and token from settings, so syncLocalPlant writes them to the repository before building the
 * worker.
 */
package app.flora.android

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import app.flora.AppEnvironmentRule
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.stub.SyncServer
import app.flora.sync.PullResult
import app.flora.sync.PushResult
import app.flora.sync.SyncApi
import app.flora.sync.closedPort
import app.flora.sync.plant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val environment = AppEnvironmentRule()

    private val server = SyncServer(0).start()
    private val url = "http://127.0.0.1:${server.port}"
    private val api = SyncApi()
    /**
     * TestWorkerBuilder needs this executor to build the worker.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @After
    fun tearDown() {
        api.close()
        executor.shutdown()
        server.stop()
    }

    /** Seeds a local plant and the server settings, then runs the worker once. */
    private fun syncLocalPlant(serverUrl: String, token: String): Result {
        val repo = FloraRepository()
        repo.addPlant(null, "Фикус", "Кухня", 12, null, "")
        repo.updateSettings(repo.data.value.settings.copy(serverUrl = serverUrl, serverToken = token))
        // doWork() runs on the calling thread and returns the worker's Result directly.
        return TestWorkerBuilder<SyncWorker>(ApplicationProvider.getApplicationContext(), executor).build().doWork()
    }

    private fun register() = runBlocking { api.register(url, "Аня", "a@test.ru", "password1").getOrThrow().token }

    private fun serverPlants(token: String) = runBlocking { (api.pull(url, token) as PullResult.Success).state }

    @Test
    fun pushesLocalState() {
        val token = register()
        assertEquals(Result.success(), syncLocalPlant(url, token))
        // A first push into an empty account is expected to move the stored revision to 1.
        assertEquals(1L, FloraRepository().data.value.settings.serverRevision)
        assertEquals(listOf("Фикус"), serverPlants(token).data.plants.map { it.name })
    }

    @Test
    fun mergesAnotherDevicesNewerState() {
        val token = register()
        // Another device pushes first from revision 0 and gets revision 1. The worker's later push
        // starts from local revision 0, so it has to merge. Afterwards both sides are expected to
        // hold both plants at revision 2.
        assertEquals(PushResult.Success(1), runBlocking { api.push(url, token, 0, AppData(plants = listOf(plant("other")))) })
        assertEquals(Result.success(), syncLocalPlant(url, token))
        val local = FloraRepository().data.value
        assertEquals(setOf("Фикус", "other"), local.plants.map { it.name }.toSet())
        assertEquals(2L, local.settings.serverRevision)
        val remote = serverPlants(token)
        assertEquals(2L, remote.revision)
        assertEquals(setOf("Фикус", "other"), remote.data.plants.map { it.name }.toSet())
    }

    @Test
    fun retriesWhenServerIsDown() {
        // Nothing listens on the closed port, so the connection fails and the worker asks to be
        // retried.
        assertEquals(Result.retry(), syncLocalPlant("http://127.0.0.1:${closedPort()}", "token"))
    }
}
