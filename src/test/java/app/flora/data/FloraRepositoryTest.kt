/*
 * Exercises FloraRepository on Robolectric storage. Each test changes data through the
 * repository's methods and reads repo.data.value back. Expected due days are computed from
 * todayEpochDay, and a winter flag for months 11, 12, 1 and 2 picks the seasonal interval for
 * whatever day the suite runs. Photo tests store files through the platform helpers, so they can
 * check that deleting a record also deletes its file. Some tests build a second FloraRepository to
 * show that changes were saved.
 */
package app.flora.data

import app.flora.AppEnvironmentRule
import app.flora.data.CareType.FERTILIZE
import app.flora.data.CareType.MIST
import app.flora.data.CareType.REPOT
import app.flora.data.CareType.WATER
import app.flora.platform.FloraAndroid
import app.flora.platform.loadPlantPhoto
import app.flora.platform.loadWishlistPhoto
import app.flora.platform.monthOfEpochDay
import app.flora.platform.storePlantPhoto
import app.flora.platform.storeWishlistPhoto
import app.flora.platform.todayEpochDay
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloraRepositoryTest {
    @get:Rule
    val environment = AppEnvironmentRule()

    private val today = todayEpochDay()
    private val month = monthOfEpochDay(today)
    /**
     * Months 11, 12, 1 and 2 use the winter watering interval; every other month uses the summer
     * one.
     */
    private val winter = month in listOf(11, 12, 1, 2)
    /**
     * Lazy, so the repository is built after the rule's before() has initialised FloraAndroid; a
     * plain initialiser would run when JUnit constructs the test instance, before any rule.
     */
    private val repo by lazy { FloraRepository() }
    /**
     * A getter, so each read sees the latest state.
     */
    private val data get() = repo.data.value

    /**
     * Keys the plans by care type; if a plant had two plans of one type, only the last would be
     * kept.
     */
    private fun plans(plantId: String) = data.allPlans.filter { it.plantId == plantId }.associateBy { it.type }
    /**
     * A plant with no species and a 12 cm pot.
     */
    private fun custom(wateredDaysAgo: Int? = 0, toFamily: Boolean = false) =
        repo.addPlant(null, "Фикус", "Кухня", 12, wateredDaysAgo, "", toFamily)

    @Test
    fun addPlantBuildsPlansAndFirstDueDays() {
        val species = Catalog.byId("spathiphyllum")!!
        val plant = repo.addPlant(species, "Спатифиллум", "Спальня", 14, 2, "")
        val p = plans(plant.id)
        // Watering is counted from the last watering. For example, a 7-day interval and a watering
        // 2 days ago give today + 5.
        assertEquals(today - 2 + if (winter) species.waterWinterDays else species.waterSummerDays, p.getValue(WATER).nextDueEpochDay)
        assertEquals(today + 3, p.getValue(MIST).nextDueEpochDay)
        assertEquals(today + species.fertilizerDays, p.getValue(FERTILIZE).nextDueEpochDay)
        // Months are counted as 30 days each.
        assertEquals(today + species.repotMonths * 30, p.getValue(REPOT).nextDueEpochDay)
        val own = plans(custom(wateredDaysAgo = 30).id)
        // A plant without a species gets no misting plan.
        assertEquals(setOf(WATER, FERTILIZE, REPOT), own.keys)
        // The last watering 30 days ago is overdue, yet the due day is expected to be today and
        // not a past day.
        assertEquals(today, own.getValue(WATER).nextDueEpochDay)
        // 540 days is 18 months of 30 days.
        assertEquals(today + 540, own.getValue(REPOT).nextDueEpochDay)
        // An unknown last watering counts the default interval from today: 10 days in winter, 7
        // otherwise.
        assertEquals(today + if (winter) 10 else 7, plans(custom(wateredDaysAgo = null).id).getValue(WATER).nextDueEpochDay)
        assertEquals("Растение добавлено", data.journal.first { it.plantId == plant.id }.title)
        // A fresh repository reads the same state, so every change above was saved.
        assertEquals(data, FloraRepository().data.value)
    }

    @Test
    fun completeCareCountsFromTodayAndLogsCare() {
        val plant = custom()
        val feed = plans(plant.id).getValue(FERTILIZE)
        val water = plans(plant.id).getValue(WATER)
        repo.completeCare(feed.id)
        repo.completeCare(water.id)
        // The next feeding is counted from the completion day with the 30-day default, not from
        // the old due day.
        assertEquals(today + 30, plans(plant.id).getValue(FERTILIZE).nextDueEpochDay)
        assertEquals(today + water.intervalFor(month), plans(plant.id).getValue(WATER).nextDueEpochDay)
        val entries = data.journal.takeLast(2)
        // Journal entries are appended in the order the care was completed.
        assertEquals(listOf("Подкормка", "Полив"), entries.map { it.title })
        assertEquals(listOf(FERTILIZE, WATER), entries.map { it.careType })
        assertTrue(entries.all { it.type == JournalType.CARE && it.epochDay == today && it.plantId == plant.id })
    }

    @Test
    fun postponeCareCountsFromToday() {
        val feed = plans(custom().id).getValue(FERTILIZE)
        repo.postponeCare(feed.id, 2)
        assertEquals(today + 2, data.plans.first { it.id == feed.id }.nextDueEpochDay)
        // A postponement of 0 days sets the due day to today.
        repo.postponeCare(feed.id, 0)
        assertEquals(today, data.plans.first { it.id == feed.id }.nextDueEpochDay)
    }

    @Test
    fun notesAndDiagnosesSkipBlankTextAndUnknownPlants() {
        val plant = custom()
        val before = data.journal
        repo.addNote(plant.id, "  ")
        repo.addNote("nope", "Текст")
        repo.addDiagnosis(plant.id, "Пятна", " ")
        repo.addDiagnosis("nope", "Пятна", "Текст")
        // Blank text and unknown plant ids are expected to leave the journal untouched.
        assertEquals(before, data.journal)
        repo.addNote(plant.id, " Полил тёплой водой ")
        repo.addDiagnosis(plant.id, "Пятна", " Жёлтые края ")
        // Note text is trimmed, and a diagnosis title carries the symptom after a prefix.
        assertEquals(
            listOf("Заметка" to "Полил тёплой водой", "Диагностика: Пятна" to "Жёлтые края"),
            data.journal.takeLast(2).map { it.title to it.note },
        )
    }

    @Test
    fun completeRepotSetsPotAndReschedules() {
        val plant = custom()
        // Postponing first shows that completeRepot replaces the due day rather than keeping the
        // postponed one.
        repo.postponeCare(plans(plant.id).getValue(REPOT).id, 3)
        repo.completeRepot(plant.id, 16, " Корни здоровы ")
        val p = data.plants.single()
        assertEquals(16 to today, p.potDiameterCm to p.lastRepotEpochDay)
        assertEquals(today + 540, plans(plant.id).getValue(REPOT).nextDueEpochDay)
        val entry = data.journal.last()
        // The note joins the new pot size with the trimmed text the caller gave.
        assertEquals(JournalType.REPOT to "Новый горшок: 16 см. Корни здоровы", entry.type to entry.note)
    }

    @Test
    fun archiveAndDeleteTouchOnlyThatPlant() {
        val plant = custom()
        val other = custom()
        repo.setArchived(plant.id, true)
        // Plants keep their order, and only the archived one is flagged.
        assertEquals(listOf(true, false), data.plants.map { it.archived })
        storePlantPhoto("leaf.jpg", byteArrayOf(1))
        repo.addPlantPhoto(plant.id, "leaf.jpg")
        repo.deletePlant(plant.id)
        assertEquals(listOf(other.id), data.plants.map { it.id })
        // The deleted plant's plans and journal entries go with it; the other plant's stay.
        assertEquals(setOf(other.id), (data.plans.map { it.plantId } + data.journal.map { it.plantId }).toSet())
        // The photo file is removed together with the plant.
        assertNull(loadPlantPhoto("leaf.jpg"))
    }

    @Test
    fun plantPhotosAreAddedAndDeletedWithTheirFiles() {
        val plant = custom()
        // An unknown plant returns null and adds no photo.
        assertNull(repo.addPlantPhoto("nope", "a.jpg"))
        storePlantPhoto("a.jpg", byteArrayOf(1))
        storePlantPhoto("b.jpg", byteArrayOf(2))
        val a = repo.addPlantPhoto(plant.id, "a.jpg", " Весной ")!!
        repo.addPlantPhoto(plant.id, "b.jpg")
        // A photo note is trimmed, and a photo added without a note gets an empty one.
        assertEquals(listOf("Весной", ""), data.plants.single().photos.map { it.note })
        repo.deletePlantPhoto(plant.id, a.id)
        assertEquals(listOf("b.jpg"), data.plants.single().photos.map { it.fileName })
        assertNull(loadPlantPhoto("a.jpg"))
        assertNotNull(loadPlantPhoto("b.jpg"))
    }

    @Test
    fun wishlistAddsUpdatesAndDeletesWithPhoto() {
        // A blank name returns null and adds nothing.
        assertNull(repo.addWishlistItem("  "))
        assertTrue(data.wishlist.isEmpty())
        storeWishlistPhoto("w.jpg", byteArrayOf(1))
        val item = repo.addWishlistItem(" Калатея ", photoFileName = "w.jpg")!!
        assertEquals("Калатея", item.name)
        repo.updateWishlistItem(item.id, "Калатея Медальон", "", null, "w.jpg", " Влажный воздух ", "", false)
        // The acquired flag is set by its own call after the update.
        repo.setWishlistAcquired(item.id, true)
        val w = data.wishlist.single()
        assertEquals(listOf("Калатея Медальон", "🌿", "Влажный воздух", true), listOf(w.name, w.emoji, w.note, w.acquired))
        repo.deleteWishlistItem(item.id)
        assertTrue(data.wishlist.isEmpty())
        assertNull(loadWishlistPhoto("w.jpg"))
    }

    @Test
    fun backupCarriesNoCredentialsAndImportKeepsLocalOnes() {
        repo.updateSettings(Settings(serverUrl = "https://srv", serverToken = "secret", serverRevision = 7, lastSyncAtMillis = 5))
        custom()
        val backup = repo.exportBackup()
        val s = Json.decodeFromString<AppData>(backup).settings
        // The export keeps the server URL but blanks the token, the revision and the last-sync
        // time.
        assertEquals(listOf("https://srv", "", 0L, null), listOf(s.serverUrl, s.serverToken, s.serverRevision, s.lastSyncAtMillis))
        val before = data
        // Text that is not JSON returns false and leaves the state unchanged.
        assertFalse(repo.importBackup("не json"))
        assertEquals(before, data)
        repo.resetAllData()
        assertTrue(repo.importBackup(backup))
        assertEquals(1, data.plants.size)
        // The backup holds a blank token and revision 0, so "secret" and 7 must be the local
        // values, kept through both the reset and the import.
        assertEquals("secret" to 7L, data.settings.serverToken to data.settings.serverRevision)
    }

    @Test
    fun undecodableStoredStateIsKeptAsideBeforeTheNextSave() {
        // Truncated JSON is written straight into the store. The next save is expected to copy it
        // into a file in filesDir whose name starts with flora-data-unreadable.
        createDataStore().write("{\"plants\": [")
        custom()
        val kept = FloraAndroid.requireContext().filesDir.listFiles()!!.filter { it.name.startsWith("flora-data-unreadable") }
        assertEquals(listOf("{\"plants\": ["), kept.map { it.readText() })
    }

    @Test
    fun familyPlantIsKeptInFamilyState() {
        // Once a family is applied, a plant added with toFamily goes into the family state instead
        // of the personal lists.
        repo.applyFamily(FamilyInfo("fam", "Семья"))
        val plant = custom(wateredDaysAgo = 30, toFamily = true)
        val water = plans(plant.id).getValue(WATER)
        repo.completeCare(water.id)
        repo.postponeCare(plans(plant.id).getValue(FERTILIZE).id, 2)
        repo.addNote(plant.id, "Общая заметка")
        repo.updatePlant(plant.id, "Фикус Бенджамина", "Зал", 14, "")
        repo.completeRepot(plant.id, 18, "")
        // Every edit below stayed in the family state, so the personal lists remain empty.
        assertEquals(Triple(emptyList<Plant>(), emptyList<CarePlan>(), emptyList<JournalEntry>()), Triple(data.plants, data.plans, data.journal))
        val state = data.family!!.state
        assertEquals(listOf("Фикус Бенджамина", "Зал", 18), state.plants.single().let { listOf(it.name, it.location, it.potDiameterCm) })
        // Postponing and editing add no journal entries.
        assertEquals(listOf("Растение добавлено", "Полив", "Заметка", "Пересадка"), state.journal.map { it.title })
        // plans() reads allPlans, which also covers family plans.
        assertEquals(today + water.intervalFor(month), plans(plant.id).getValue(WATER).nextDueEpochDay)
        assertEquals(today + 2, plans(plant.id).getValue(FERTILIZE).nextDueEpochDay)
        repo.deletePlant(plant.id)
        // Deleting the only family plant brings the family state back to its default.
        assertEquals(FamilyState(), data.family!!.state)
    }
}
