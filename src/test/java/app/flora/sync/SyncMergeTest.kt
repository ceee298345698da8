/*
 * Checks the two functions that merge local and remote sync data by id. mergeAppData keeps the
 * local record on an id clash and appends remote-only records, while mergeFamilyState keeps local
 * plants but takes remote plans. Both return the journal as a union sorted by time.
 */
package app.flora.sync

import app.flora.data.AppData
import app.flora.data.CarePlan
import app.flora.data.CareType
import app.flora.data.FamilyState
import app.flora.data.JournalEntry
import app.flora.data.JournalType
import app.flora.data.Plant
import app.flora.data.WishlistItem
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncMergeTest {
    private fun plant(id: String, name: String) =
        Plant(id = id, name = name, emoji = "", location = "", potDiameterCm = 0, acquiredAtEpochDay = 0, createdAtMillis = 0)
    /**
     * days becomes summerDays, the value the assertions read back.
     */
    private fun plan(id: String, days: Int) = CarePlan(id, "p", CareType.WATER, days, nextDueEpochDay = 0)
    /**
     * at is the timestamp the merged journal is ordered by.
     */
    private fun entry(id: String, at: Long) = JournalEntry(id, "p", 0, at, JournalType.NOTE, title = id)
    private fun wish(id: String, name: String) = WishlistItem(id, name, createdAtMillis = 0)

    @Test
    fun mergeAppDataKeepsLocalOnClashAndAddsRemoteOnly() {
        val local = AppData(
            plants = listOf(plant("p", "мой")), plans = listOf(plan("w", 7)), journal = listOf(entry("j2", 20), entry("j1", 10)),
            wishlist = listOf(wish("x", "мой")), locations = listOf("Кухня", "Спальня"),
        )
        val remote = AppData(
            plants = listOf(plant("p", "чужой"), plant("q", "новый")), plans = listOf(plan("w", 3), plan("m", 5)),
            journal = listOf(entry("j1", 10), entry("j3", 15)), wishlist = listOf(wish("x", "чужой"), wish("y", "новый")),
            locations = listOf("Спальня", "Балкон"),
        )
        val merged = mergeAppData(local, remote)
        assertEquals(listOf("мой", "новый"), merged.plants.map { it.name })
        assertEquals(listOf(7, 5), merged.plans.map { it.summerDays })
        assertEquals(listOf("мой", "новый"), merged.wishlist.map { it.name })
        // Local has j2 (20) and j1 (10); remote has j1 and j3 (15). The shared j1 appears once,
        // and the union comes out ascending: 10, 15, 20.
        assertEquals(listOf("j1", "j3", "j2"), merged.journal.map { it.id })
        // Local order is kept and only the new remote Балкон is appended; Спальня is not repeated.
        assertEquals(listOf("Кухня", "Спальня", "Балкон"), merged.locations)
    }

    @Test
    fun mergeFamilyStateLetsRemotePlansWin() {
        val merged = mergeFamilyState(
            FamilyState(listOf(plant("p", "мой")), listOf(plan("w", 7), plan("l", 4)), listOf(entry("j2", 20), entry("j1", 10))),
            FamilyState(listOf(plant("p", "чужой"), plant("q", "новый")), listOf(plan("w", 3)), listOf(entry("j1", 10))),
        )
        assertEquals(listOf("мой", "новый"), merged.plants.map { it.name })
        // Remote w (3 days) replaces local w (7), while local-only l (4) survives.
        assertEquals(listOf(3, 4), merged.plans.map { it.summerDays })
        assertEquals(listOf("j1", "j2"), merged.journal.map { it.id })
    }
}
