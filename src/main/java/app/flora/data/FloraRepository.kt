/*
 * Keeps the app's plant, care-plan, journal, wishlist, settings and family data as one immutable
 * AppData snapshot, published through a StateFlow and saved as JSON in the DataStore. Every
 * mutating call reads the current snapshot, builds a changed copy and passes it to save, which
 * updates the flow first and then writes the file. Plant-related changes go to the family's shared
 * state when the family already holds that plant or plan, and otherwise to the personal lists. The
 * sync methods strip or restore server fields and the family block, so personal data and family
 * data travel to the server separately.
 */
package app.flora.data

import app.flora.platform.deleteWishlistPhoto
import app.flora.platform.monthOfEpochDay
import app.flora.platform.nowMillis
import app.flora.platform.todayEpochDay
import app.flora.sync.mergeAppData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.random.Random

class FloraRepository(private val store: DataStore = createDataStore()) {
    /**
     * prettyPrint keeps the stored file and exported backups readable, encodeDefaults writes
     * fields that still hold their defaults, and ignoreUnknownKeys lets text with keys that
     * AppData does not declare still decode.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Property initializers run in declaration order, so json must stay above this line; load()
     * uses it while the repository is being constructed.
     */
    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data.asStateFlow()

    private fun load(): AppData {
        // A failed or null read, or a file that does not decode, yields an empty AppData. That
        // empty state replaces the stored file on the next save, so text that does not decode is
        // kept aside first.
        val raw = runCatching { store.read() }.getOrNull() ?: return AppData()
        return runCatching { json.decodeFromString<AppData>(raw) }.getOrElse { keepUnreadableState(raw); AppData() }
    }

    /**
     * The flow is updated before the write, and a failed write is swallowed. In that case the
     * in-memory state moves ahead of the file and the caller is not told.
     */
    private fun save(newData: AppData) {
        _data.value = newData
        runCatching { store.write(json.encodeToString(newData)) }
    }

    /**
     * Does nothing when there is no family, so callers that reach it without a family change
     * nothing.
     */
    private fun saveFamilyState(current: AppData, state: FamilyState) {
        val family = current.family ?: return
        save(current.copy(family = family.copy(state = state)))
    }

    fun addPlant(
        species: Species?,
        name: String,
        location: String,
        potDiameterCm: Int,
        lastWateredDaysAgo: Int?,
        notes: String,
        toFamily: Boolean = false,
    ): Plant {
        // Builds the plant, its care plans and a system journal entry with one today value, so all
        // three share the same day.
        val today = todayEpochDay()
        val plant = Plant(
            id = newId("plant"),
            speciesId = species?.id,
            name = name,
            emoji = species?.emoji ?: "🪴",
            location = location,
            potDiameterCm = potDiameterCm,
            acquiredAtEpochDay = today,
            notes = notes,
            createdAtMillis = nowMillis(),
        )
        val month = monthOfEpochDay(today)
        // The month is compared against 1–12, so November through February count as winter and
        // pick the winter watering interval.
        val winter = month == 11 || month == 12 || month == 1 || month == 2
        // With no last-watering day, the first watering is one full interval from today. Otherwise
        // it is counted from the past watering day and never set before today. Example in summer
        // with a 7-day interval: watered 3 days ago gives today + 4, and watered 10 days ago gives
        // today - 3, which is raised to today.
        val waterDue = if (lastWateredDaysAgo == null) {
            today + if (winter) species?.waterWinterDays ?: 10 else species?.waterSummerDays ?: 7
        } else {
            val interval = if (winter) species?.waterWinterDays ?: 10 else species?.waterSummerDays ?: 7
            (today - lastWateredDaysAgo + interval).coerceAtLeast(today)
        }
        val fertilizerDays = species?.fertilizerDays ?: 30
        // Months are turned into days at 30 each, so the default of 18 gives 540. completeRepot
        // uses the same 540 when no repot plan exists.
        val repotDays = (species?.repotMonths ?: 18) * 30
        val plans = buildList {
            // Only the WATER plan has different summer and winter intervals. The FERTILIZE and
            // REPOT plans store the same value in both.
            add(CarePlan(newId("plan"), plant.id, CareType.WATER, species?.waterSummerDays ?: 7, species?.waterWinterDays ?: 10, waterDue))
            // A MIST plan every 3 days is added only when the species humidity equals this exact
            // literal. A custom plant with no species never gets one.
            if (species?.humidity == "Высокая") {
                add(CarePlan(newId("plan"), plant.id, CareType.MIST, 3, 3, today + 3))
            }
            add(CarePlan(newId("plan"), plant.id, CareType.FERTILIZE, fertilizerDays, fertilizerDays, today + fertilizerDays))
            add(CarePlan(newId("plan"), plant.id, CareType.REPOT, repotDays, repotDays, today + repotDays))
        }
        val entry = JournalEntry(
            id = newId("journal"),
            plantId = plant.id,
            epochDay = today,
            createdAtMillis = nowMillis(),
            type = JournalType.SYSTEM,
            title = "Растение добавлено",
            note = species?.let { "Вид: ${it.name}" } ?: "Своё растение",
        )
        val current = _data.value
        val currentFamily = current.family
        // toFamily is ignored without a family, and the plant then goes to the personal lists.
        if (toFamily && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants + plant,
                    plans = currentFamily.state.plans + plans,
                    journal = currentFamily.state.journal + entry,
                ),
            )
        } else {
            save(
                current.copy(
                    plants = current.plants + plant,
                    plans = current.plans + plans,
                    journal = current.journal + entry,
                ),
            )
        }
        return plant
    }

    /**
     * Family plans are searched first, so a plan id found there is never looked up among personal
     * plans.
     */
    fun completeCare(planId: String) {
        val current = _data.value
        val today = todayEpochDay()
        val familyState = current.family?.state
        val familyPlan = familyState?.plans?.firstOrNull { it.id == planId }
        if (familyPlan != null) {
            val family = current.family ?: return
            val plant = family.state.plants.firstOrNull { it.id == familyPlan.plantId } ?: return
            // The next due day is counted from today, not from the old due day. Completing a plan
            // two days late still gives a full interval from today, and a winter-month completion
            // uses the winter interval.
            val next = today + familyPlan.intervalFor(monthOfEpochDay(today))
            val entry = JournalEntry(
                id = newId("journal"),
                plantId = plant.id,
                epochDay = today,
                createdAtMillis = nowMillis(),
                type = JournalType.CARE,
                careType = familyPlan.type,
                title = familyPlan.type.title,
            )
            saveFamilyState(
                current,
                family.state.copy(
                    plans = family.state.plans.map { if (it.id == planId) it.copy(nextDueEpochDay = next) else it },
                    journal = family.state.journal + entry,
                ),
            )
            // Returning here keeps the personal branch from also running for a family plan.
            return
        }
        // An unknown plan, or a plan whose plant is gone, leaves the data unchanged and saves
        // nothing.
        val plan = current.plans.firstOrNull { it.id == planId } ?: return
        val plant = current.plants.firstOrNull { it.id == plan.plantId } ?: return
        val next = today + plan.intervalFor(monthOfEpochDay(today))
        val entry = JournalEntry(
            id = newId("journal"),
            plantId = plant.id,
            epochDay = today,
            createdAtMillis = nowMillis(),
            type = JournalType.CARE,
            careType = plan.type,
            title = plan.type.title,
        )
        save(
            current.copy(
                plans = current.plans.map { if (it.id == planId) it.copy(nextDueEpochDay = next) else it },
                journal = current.journal + entry,
            ),
        )
    }

    /**
     * The new due day is today + days, whatever the old due day was. If the id is in neither list,
     * the personal map changes nothing but the unchanged data is still saved.
     */
    fun postponeCare(planId: String, days: Int) {
        val current = _data.value
        val next = todayEpochDay() + days
        val currentFamily = current.family
        val familyHasPlan = currentFamily?.state?.plans?.any { it.id == planId } == true
        if (familyHasPlan && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plans = currentFamily.state.plans.map { if (it.id == planId) it.copy(nextDueEpochDay = next) else it },
                ),
            )
        } else {
            save(current.copy(plans = current.plans.map { if (it.id == planId) it.copy(nextDueEpochDay = next) else it }))
        }
    }

    fun addNote(plantId: String, text: String) {
        // A blank text adds nothing. Stored text is trimmed, so leading and trailing spaces are
        // dropped.
        if (text.isBlank()) return
        val current = _data.value
        // The note is added only when current.findPlant returns a plant for this id. appendJournal
        // then decides which journal receives it.
        if (current.findPlant(plantId) == null) return
        val entry = JournalEntry(
            id = newId("journal"),
            plantId = plantId,
            epochDay = todayEpochDay(),
            createdAtMillis = nowMillis(),
            type = JournalType.NOTE,
            title = "Заметка",
            note = text.trim(),
        )
        appendJournal(current, plantId, entry)
    }

    fun addDiagnosis(plantId: String, symptom: String, details: String) {
        // Only details must be non-blank. The symptom goes into the title as given, even if empty.
        if (details.isBlank()) return
        val current = _data.value
        if (current.findPlant(plantId) == null) return
        val entry = JournalEntry(
            id = newId("journal"),
            plantId = plantId,
            epochDay = todayEpochDay(),
            createdAtMillis = nowMillis(),
            type = JournalType.NOTE,
            title = "Диагностика: $symptom",
            note = details.trim(),
        )
        appendJournal(current, plantId, entry)
    }

    /**
     * Sends the entry to the family journal when the family owns the plant, and otherwise to the
     * personal journal.
     */
    private fun appendJournal(current: AppData, plantId: String, entry: JournalEntry) {
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        if (familyHasPlant && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(journal = currentFamily.state.journal + entry),
            )
        } else {
            save(current.copy(journal = current.journal + entry))
        }
    }

    /**
     * Writes to the family copy when the family owns the plant, and otherwise maps the personal
     * list. An id found in neither place leaves the list unchanged, but the data is still saved.
     */
    fun updatePlant(plantId: String, name: String, location: String, potDiameterCm: Int, notes: String) {
        val current = _data.value
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        if (familyHasPlant && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants.map { plant ->
                        if (plant.id == plantId) {
                            plant.copy(
                                name = name.trim().ifBlank { plant.name },
                                location = location,
                                potDiameterCm = potDiameterCm,
                                notes = notes.trim(),
                            )
                        } else {
                            plant
                        }
                    },
                ),
            )
        } else {
            save(
                current.copy(
                    plants = current.plants.map { plant ->
                        if (plant.id == plantId) {
                            plant.copy(
                                name = name.trim().ifBlank { plant.name },
                                location = location,
                                potDiameterCm = potDiameterCm,
                                notes = notes.trim(),
                            )
                        } else {
                            plant
                        }
                    },
                ),
            )
        }
    }

    fun completeRepot(plantId: String, newPotDiameterCm: Int, note: String) {
        val current = _data.value
        val today = todayEpochDay()
        // The note always starts with the new pot size, and a non-blank note is trimmed and
        // appended after ". ". Example: diameter 14 with note " ok " gives the size line followed
        // by ". ok".
        val entry = JournalEntry(
            id = newId("journal"),
            plantId = plantId,
            epochDay = today,
            createdAtMillis = nowMillis(),
            type = JournalType.REPOT,
            title = "Пересадка",
            note = buildList {
                add("Новый горшок: $newPotDiameterCm см")
                if (note.isNotBlank()) add(note.trim())
            }.joinToString(". "),
        )
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        if (familyHasPlant && currentFamily != null) {
            // The first REPOT plan for the plant supplies the interval. summerDays is used because
            // addPlant stores the same value for both seasons.
            val plan = currentFamily.state.plans.firstOrNull { it.plantId == plantId && it.type == CareType.REPOT }
            val interval = plan?.summerDays ?: 540
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants.map {
                        if (it.id == plantId) it.copy(potDiameterCm = newPotDiameterCm, lastRepotEpochDay = today) else it
                    },
                    plans = currentFamily.state.plans.map {
                        // Comparing with plan?.id updates at most the one plan found. When no plan
                        // exists, no plan is changed and the 540 fallback is not used.
                        if (it.id == plan?.id) it.copy(nextDueEpochDay = today + interval) else it
                    },
                    journal = currentFamily.state.journal + entry,
                ),
            )
        } else {
            // In the personal branch, an unknown plant ends the call before anything is saved.
            val plant = current.plants.firstOrNull { it.id == plantId } ?: return
            val plan = current.plans.firstOrNull { it.plantId == plantId && it.type == CareType.REPOT }
            val interval = plan?.summerDays ?: 540
            save(
                current.copy(
                    plants = current.plants.map {
                        // Copies the plant captured above, which is the same element this map
                        // replaces.
                        if (it.id == plantId) plant.copy(potDiameterCm = newPotDiameterCm, lastRepotEpochDay = today) else it
                    },
                    plans = current.plans.map {
                        if (it.id == plan?.id) it.copy(nextDueEpochDay = today + interval) else it
                    },
                    journal = current.journal + entry,
                ),
            )
        }
    }

    /**
     * Routes the flag to the family or the personal list the same way updatePlant does. The plant
     * and its plans stay stored either way.
     */
    fun setArchived(plantId: String, archived: Boolean) {
        val current = _data.value
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        if (familyHasPlant && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants.map {
                        if (it.id == plantId) it.copy(archived = archived) else it
                    },
                ),
            )
        } else {
            save(current.copy(plants = current.plants.map { if (it.id == plantId) it.copy(archived = archived) else it }))
        }
    }

    /**
     * Removes the plant together with all of its plans and journal entries from whichever list
     * owns it.
     */
    fun deletePlant(plantId: String) {
        val current = _data.value
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        if (familyHasPlant && currentFamily != null) {
            // Photo files are deleted before the record is saved. A failed save after this point
            // would leave records pointing at deleted files.
            currentFamily.state.plants.firstOrNull { it.id == plantId }?.photos?.forEach { app.flora.platform.deletePlantPhoto(it.fileName) }
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants.filterNot { it.id == plantId },
                    plans = currentFamily.state.plans.filterNot { it.plantId == plantId },
                    journal = currentFamily.state.journal.filterNot { it.plantId == plantId },
                ),
            )
        } else {
            current.plants.firstOrNull { it.id == plantId }?.photos?.forEach { app.flora.platform.deletePlantPhoto(it.fileName) }
            save(
                current.copy(
                    plants = current.plants.filterNot { it.id == plantId },
                    plans = current.plans.filterNot { it.plantId == plantId },
                    journal = current.journal.filterNot { it.plantId == plantId },
                ),
            )
        }
    }

    /**
     * Returns null, and stores nothing, when current.findPlant finds no plant with this id.
     * Otherwise the new photo is returned.
     */
    fun addPlantPhoto(plantId: String, fileName: String, note: String = ""): PlantPhoto? {
        val current = _data.value
        if (current.findPlant(plantId) == null) return null
        val photo = PlantPhoto(
            id = newId("photo"),
            fileName = fileName,
            epochDay = todayEpochDay(),
            createdAtMillis = nowMillis(),
            note = note.trim(),
        )
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        // The photo is appended to the end of the list, so photos stay in the order they were
        // added.
        if (familyHasPlant && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants.map {
                        if (it.id == plantId) it.copy(photos = it.photos + photo) else it
                    },
                ),
            )
        } else {
            save(
                current.copy(
                    plants = current.plants.map {
                        if (it.id == plantId) it.copy(photos = it.photos + photo) else it
                    },
                ),
            )
        }
        return photo
    }

    /**
     * Needs both the plant and the photo to exist. The file is deleted first, and then the record
     * is dropped from the owning list.
     */
    fun deletePlantPhoto(plantId: String, photoId: String) {
        val current = _data.value
        val plant = current.findPlant(plantId) ?: return
        val photo = plant.photos.firstOrNull { it.id == photoId } ?: return
        app.flora.platform.deletePlantPhoto(photo.fileName)
        val currentFamily = current.family
        val familyHasPlant = currentFamily?.state?.plants?.any { it.id == plantId } == true
        if (familyHasPlant && currentFamily != null) {
            saveFamilyState(
                current,
                currentFamily.state.copy(
                    plants = currentFamily.state.plants.map {
                        if (it.id == plantId) it.copy(photos = it.photos.filterNot { photo -> photo.id == photoId }) else it
                    },
                ),
            )
        } else {
            save(
                current.copy(
                    plants = current.plants.map {
                        if (it.id == plantId) it.copy(photos = it.photos.filterNot { photo -> photo.id == photoId }) else it
                    },
                ),
            )
        }
    }

    /**
     * Wishlist items live only in the personal data and never in the family state.
     */
    fun addWishlistItem(
        name: String,
        emoji: String = "🌿",
        speciesId: String? = null,
        photoFileName: String? = null,
        note: String = "",
        shopNote: String = "",
    ): WishlistItem? {
        val cleanName = name.trim()
        // A blank name returns null and saves nothing. The stored name is trimmed.
        if (cleanName.isBlank()) return null
        val item = WishlistItem(
            id = newId("wish"),
            name = cleanName,
            emoji = emoji.ifBlank { "🌿" },
            speciesId = speciesId,
            photoFileName = photoFileName,
            note = note.trim(),
            shopNote = shopNote.trim(),
            createdAtMillis = nowMillis(),
        )
        val current = _data.value
        save(current.copy(wishlist = current.wishlist + item))
        return item
    }

    fun updateWishlistItem(
        id: String,
        name: String,
        emoji: String,
        speciesId: String?,
        photoFileName: String?,
        note: String,
        shopNote: String,
        acquired: Boolean,
    ) {
        val clean = name.trim()
        // A blank name makes the whole update a no-op.
        if (clean.isBlank()) return
        val current = _data.value
        save(
            current.copy(
                wishlist = current.wishlist.map {
                    if (it.id == id) {
                        it.copy(
                            name = clean,
                            emoji = emoji.ifBlank { it.emoji },
                            speciesId = speciesId,
                            photoFileName = photoFileName,
                            note = note.trim(),
                            shopNote = shopNote.trim(),
                            acquired = acquired,
                        )
                    } else {
                        it
                    }
                },
            ),
        )
    }

    fun setWishlistAcquired(id: String, acquired: Boolean) {
        val current = _data.value
        save(current.copy(wishlist = current.wishlist.map { if (it.id == id) it.copy(acquired = acquired) else it }))
    }

    fun deleteWishlistItem(id: String) {
        val current = _data.value
        // The photo file, if any, is deleted before the item is removed from the list.
        current.wishlist.firstOrNull { it.id == id }?.photoFileName?.let { deleteWishlistPhoto(it) }
        save(current.copy(wishlist = current.wishlist.filterNot { it.id == id }))
    }

    fun updateSettings(settings: Settings) {
        save(_data.value.copy(settings = settings))
    }

    fun resetAllData() {
        // Keeps only the current settings. Every other field returns to its AppData default.
        save(AppData(settings = _data.value.settings))
    }

    /**
     * Clears the token, revision and last sync time so a backup carries no server login. The
     * server URL and the family block stay in the output.
     */
    fun exportBackup(): String {
        return json.encodeToString(
            _data.value.copy(
                settings = _data.value.settings.copy(
                    serverToken = "",
                    serverRevision = 0,
                    lastSyncAtMillis = null,
                ),
            ),
        )
    }

    /**
     * Text that does not decode returns false and leaves the data untouched. Otherwise the
     * imported data replaces everything except the connection fields.
     */
    fun importBackup(text: String): Boolean {
        val imported = runCatching { json.decodeFromString<AppData>(text) }.getOrNull() ?: return false
        val current = _data.value
        save(
            imported.copy(
                settings = imported.settings.copy(
                    serverUrl = current.settings.serverUrl.ifBlank { imported.settings.serverUrl },
                    serverToken = current.settings.serverToken,
                    serverRevision = current.settings.serverRevision,
                    lastSyncAtMillis = current.settings.lastSyncAtMillis,
                ),
            ),
        )
        return true
    }

    /**
     * Strips every server field and the family block. Only personal data goes out here, and
     * exportFamilyState sends the family state separately.
     */
    fun exportForSync(): AppData = _data.value.copy(
        settings = _data.value.settings.copy(
            serverUrl = "",
            serverToken = "",
            serverRevision = 0,
            lastSyncAtMillis = null,
        ),
        family = null,
    )

    /**
     * Replaces the whole local state with the remote one. It keeps the local URL, token and
     * family, and records the given revision with the current time.
     */
    fun applyRemoteState(remote: AppData, revision: Long) {
        val current = _data.value
        save(
            remote.copy(
                settings = remote.settings.copy(
                    serverUrl = current.settings.serverUrl,
                    serverToken = current.settings.serverToken,
                    serverRevision = revision,
                    lastSyncAtMillis = nowMillis(),
                ),
                family = current.family,
            ),
        )
    }

    /**
     * Passing null removes the family, including its plants, plans and journal.
     */
    fun applyFamily(family: FamilyInfo?) {
        save(_data.value.copy(family = family))
    }

    /**
     * Returns null when there is no family.
     */
    fun exportFamilyState(): FamilyState? = _data.value.family?.state

    /**
     * Does nothing without a family. Only the revision and timestamp change, not the shared state.
     */
    fun markFamilySynced(revision: Long, updatedAt: Long = nowMillis()) {
        val current = _data.value
        val family = current.family ?: return
        save(current.copy(family = family.copy(revision = revision, updatedAt = updatedAt)))
    }

    /**
     * The merged data comes from mergeAppData. Its settings are then replaced by the current ones
     * with the new revision, so settings from the remote are not kept.
     */
    fun mergeRemoteState(remote: AppData, revision: Long) {
        val current = _data.value
        val merged = mergeAppData(current, remote)
        save(
            merged.copy(
                settings = current.settings.copy(
                    serverRevision = revision,
                    lastSyncAtMillis = nowMillis(),
                ),
            ),
        )
    }

    /**
     * Records a sync that changed nothing locally, after the server has accepted the local data at
     * this revision.
     */
    fun markSynced(revision: Long) {
        val current = _data.value
        save(
            current.copy(
                settings = current.settings.copy(
                    serverRevision = revision,
                    lastSyncAtMillis = nowMillis(),
                ),
            ),
        )
    }

    /**
     * Ids have the form prefix-millis-NNNN, with NNNN from 1000 to 9999, for example
     * "plan-<millis>-4821". Ids made in the same millisecond, such as the several created by
     * addPlant, differ only in the random part.
     */
    private fun newId(prefix: String): String = "$prefix-${nowMillis()}-${Random.nextInt(1000, 10000)}"
}
