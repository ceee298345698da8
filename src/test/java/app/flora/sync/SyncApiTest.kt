/*
 * Exercises SyncApi end to end against a SyncServer on a local port: registration and login,
 * revisioned push and pull of personal data, the family flow driven through the screen-level
 * action functions, photo upload and download, the species catalog and photo recognition. Each
 * test instance starts its own server and client in field initializers, and tearDown closes both,
 * so accounts registered in one test never exist in another. Network calls are suspending, so test
 * bodies run in runBlocking. The family test shares Compose state holders between two accounts to
 * drive the same UI actions a screen would.
 */
package app.flora.sync

import androidx.compose.runtime.mutableStateOf
import app.flora.AppEnvironmentRule
import app.flora.data.AppData
import app.flora.data.DataStore
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.data.Plant
import app.flora.platform.deletePlantPhoto
import app.flora.platform.loadPlantPhoto
import app.flora.platform.storePlantPhoto
import app.flora.stub.SyncServer
import app.flora.ui.screens.acceptInvite
import app.flora.ui.screens.cancelInvite
import app.flora.ui.screens.createFamily
import app.flora.ui.screens.inviteByEmail
import app.flora.ui.screens.leaveFamily
import app.flora.ui.screens.refresh
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Builds a minimal Plant whose name equals its id, so assertions can compare ids alone. It is
 * top-level and public, so other tests in this package can use it too.
 */
fun plant(id: String) = Plant(id, name = id, emoji = "🪴", location = "Кухня", potDiameterCm = 12, acquiredAtEpochDay = 1, createdAtMillis = 1)

/** A port nothing listens on: a stand-in's, once stopped. */
fun closedPort(): Int = SyncServer(0).start().also { it.stop() }.port

@RunWith(RobolectricTestRunner::class)
class SyncApiTest {
    @get:Rule
    val environment = AppEnvironmentRule()

    private val server = SyncServer(0).start()
    private val url = "http://127.0.0.1:${server.port}"
    private val api = SyncApi()

    /**
     * The client is closed before the server stops, and both run after every test, whether it
     * passes or fails.
     */
    @After
    fun tearDown() {
        api.close()
        server.stop()
    }

    /**
     * Blocks on registration and unwraps with getOrThrow, so a failed call fails the test at once.
     * The fixed password is the one the login below reuses.
     */
    private fun register(email: String, name: String = "Аня") =
        runBlocking { api.register(url, name, email, "password1").getOrThrow() }

    @Test
    fun health() = runBlocking {
        assertTrue(api.health(url).isSuccess)
    }

    @Test
    fun registerLoginMeAndErrors() = runBlocking {
        val session = register("a@test.ru")
        assertEquals("Аккаунт с таким email уже существует", api.register(url, "Б", "A@test.ru", "password2").exceptionOrNull()?.message)
        assertEquals("Неверный email или пароль", api.login(url, "a@test.ru", "wrongpass").exceptionOrNull()?.message)
        // "short" has 5 characters, under the 8-character minimum that the message names.
        assertEquals("Проверьте email и пароль (минимум 8 символов)", api.register(url, "В", "c@test.ru", "short").exceptionOrNull()?.message)
        val token = api.login(url, "a@test.ru", "password1").getOrThrow().token
        // me must report the id returned at registration, which shows the login token maps to the
        // same account.
        assertEquals(UserInfo(session.id, "Аня"), api.me(url, token).getOrThrow())
    }

    @Test
    fun pullPushConflictAndForce() = runBlocking {
        val token = register("a@test.ru").token
        // A fresh account has no stored state yet, so pull returns NotFound rather than an empty
        // success.
        assertEquals(PullResult.NotFound, api.pull(url, token))
        // A push on base revision 0 is accepted and moves the server to revision 1.
        assertEquals(PushResult.Success(1), api.push(url, token, 0, AppData(plants = listOf(plant("p1")))))
        val pulled = api.pull(url, token) as PullResult.Success
        assertEquals(listOf("p1"), pulled.state.data.plants.map { it.id })
        // Base 0 is now stale against revision 1, so the push is refused. The conflict carries the
        // server's current state (p1 at revision 1), not the rejected p2.
        val conflict = api.push(url, token, 0, AppData(plants = listOf(plant("p2")))) as PushResult.Conflict
        assertEquals(1L, conflict.state.revision)
        assertEquals(listOf("p1"), conflict.state.data.plants.map { it.id })
        // force skips the revision check and overwrites, advancing the revision from 1 to 2.
        assertEquals(PushResult.Success(2), api.push(url, token, 0, AppData(plants = listOf(plant("p2"))), force = true))
    }

    @Test
    fun familyRound() = runBlocking {
        val owner = register("a@test.ru").token
        val guest = register("b@test.ru", "Боря").token
        // These holders play the role of a screen's state, and the same busy, status and error
        // holders are shared by both accounts below.
        val busy = mutableStateOf(false)
        val status = mutableStateOf<String?>(null)
        val isError = mutableStateOf(false)
        val ownerRepo = FloraRepository()
        val ownerIncoming = mutableStateOf(emptyList<IncomingFamilyInvite>())
        createFamily(api, url, owner, busy, mutableStateOf("Дом"), ownerRepo, ownerIncoming, isError, status)
        assertEquals("Семья синхронизирована", status.value)
        assertEquals("Дом", ownerRepo.data.value.family?.name)

        // The padded address checks that the invite is stored trimmed and that the input field is
        // cleared after sending.
        val email = mutableStateOf(" b@test.ru ")
        inviteByEmail(api, url, owner, busy, email, ownerRepo, ownerIncoming, isError, status)
        assertEquals("", email.value)
        assertEquals(listOf("b@test.ru"), ownerRepo.data.value.family!!.invites.map { it.email })
        inviteByEmail(api, url, owner, busy, mutableStateOf("c@test.ru"), ownerRepo, ownerIncoming, isError, status)
        val invite = ownerRepo.data.value.family!!.invites.last()
        // coroutineScope waits for every coroutine that cancelInvite launches in the given scope,
        // so the assertion after it sees the finished result.
        coroutineScope { cancelInvite(api, url, owner, invite, busy, status, isError, this, ownerRepo, ownerIncoming) }
        assertEquals(listOf("b@test.ru"), ownerRepo.data.value.family!!.invites.map { it.email })

        // The second account keeps its data apart from the first one's.
        val guestRepo = FloraRepository(object : DataStore {
            // Keeps the last written text in memory; read gives null until the first write.
            var text: String? = null
            override fun read() = text
            override fun write(text: String) { this.text = text }
        })
        val guestIncoming = mutableStateOf(emptyList<IncomingFamilyInvite>())
        // Refreshing as the guest lists the owner's pending invite, labelled with the family name.
        coroutineScope { refresh(guest, this, api, url, guestRepo, busy, guestIncoming, isError, status) }
        assertEquals("Дом", guestIncoming.value.single().familyName)
        acceptInvite(api, url, guest, guestIncoming.value.single(), busy, guestRepo, guestIncoming, isError, status)
        assertEquals(setOf("Аня", "Боря"), guestRepo.data.value.family!!.members.map { it.name }.toSet())
        assertTrue(guestIncoming.value.isEmpty())

        // toFamily puts the plant into the shared family state. The guest pushes that state at its
        // known revision, and the owner's refresh must then bring back the same plant id.
        val added = guestRepo.addPlant(null, "Фикус", "Кухня", 12, null, "", toFamily = true)
        val family = guestRepo.data.value.family!!
        assertTrue(api.pushFamilyState(url, guest, family.revision, family.state) is FamilyPushResult.Success)
        coroutineScope { refresh(owner, this, api, url, ownerRepo, busy, ownerIncoming, isError, status) }
        assertEquals(listOf(added.id), ownerRepo.data.value.family!!.state.plants.map { it.id })

        // After leaving, the guest's copy of the family is cleared, and the owner's fetch shows
        // the guest gone from the member list.
        leaveFamily(api, url, guest, busy, guestRepo, guestIncoming, status, isError)
        assertEquals("Вы покинули семью", status.value)
        assertEquals(null, guestRepo.data.value.family)
        val left = api.fetchFamily(url, owner) as FamilyResult.Success
        assertEquals(listOf("Аня"), left.response.family!!.members.map { it.name })
    }

    @Test
    fun photosUploadAndDownloadBack() = runBlocking {
        val token = register("a@test.ru").token
        val repo = FloraRepository()
        val bytes = byteArrayOf(1, 2, 3, 4)
        // One file name is used for storing, uploading, deleting and downloading, so the final
        // comparison proves the downloaded bytes land under the original name.
        val fileName = "pl-1-leaf.jpg"
        assertTrue(storePlantPhoto(fileName, bytes))
        repo.addPlantPhoto(repo.addPlant(null, "Фикус", "Кухня", 12, null, "").id, fileName)
        // One local photo referenced by the plant counts as one upload.
        assertEquals(PhotoSyncSummary(uploaded = 1), uploadLocalPhotos(api, url, token, repo.data.value))
        // Removing the local file leaves the photo missing, so the download pass fetches it back.
        deletePlantPhoto(fileName)
        assertEquals(null, loadPlantPhoto(fileName))
        assertEquals(PhotoSyncSummary(downloaded = 1), downloadMissingPhotos(api, url, token, repo.data.value))
        assertArrayEquals(bytes, loadPlantPhoto(fileName))
    }

    @Test
    fun catalogFromDataFile() = runBlocking {
        val catalog = (api.catalog(url) as CatalogResult.Success).response
        assertEquals("stub-1", catalog.version)
        // List equality checks order as well as content.
        assertEquals(listOf("monstera", "sansevieria", "pilea", "strelitzia"), catalog.species.map { it.id })
        assertEquals("Монстера", catalog.species.first().name)
    }

    @Test
    fun recognizeErrorsAndCandidates() = runBlocking {
        // Bytes that are not an image come back as a Failure carrying a user-facing message, not
        // as a thrown error.
        assertEquals(
            RecognitionResult.Failure("Не удалось распознать растение. Попробуйте другое фото."),
            api.recognize(url, "not an image".toByteArray()),
        )
        // A PNG bundled on the SyncServer classpath must be recognized with monstera as the top
        // candidate.
        val png = SyncServer::class.java.getResourceAsStream("/media/species/monstera.png")!!.use { it.readBytes() }
        val result = api.recognize(url, png) as RecognitionResult.Success
        assertEquals("monstera", result.response.candidates.first().catalogId)
        // closedPort gives an address with no listener, so the call fails to connect. The message
        // is passed to assertTrue so that a mismatch prints the actual text.
        val offline = api.recognize("http://127.0.0.1:${closedPort()}", png) as RecognitionResult.Failure
        assertTrue(offline.message, offline.message.startsWith("Не удалось подключиться"))
    }
}
