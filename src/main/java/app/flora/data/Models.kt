/*
 * Gives care types display titles and emoji, and merges AppData's own plants, plans and journal
 * with the optional family state's lists, treating a missing family or state as empty.
 */
package app.flora.data

val CareType.title: String
    get() = when (this) {
        CareType.WATER -> "Полив"
        CareType.MIST -> "Опрыскивание"
        CareType.FERTILIZE -> "Подкормка"
        CareType.REPOT -> "Пересадка"
    }

val CareType.emoji: String
    get() = when (this) {
        CareType.WATER -> "💧"
        CareType.MIST -> "🌫️"
        CareType.FERTILIZE -> "🌱"
        CareType.REPOT -> "🪴"
    }

// --- helpers ---

val AppData.familyPlants: List<Plant> get() = family?.state?.plants ?: emptyList()
val AppData.allPlants: List<Plant> get() = plants + familyPlants
val AppData.familyPlans: List<CarePlan> get() = family?.state?.plans ?: emptyList()
val AppData.allPlans: List<CarePlan> get() = plans + familyPlans
val AppData.familyJournal: List<JournalEntry> get() = family?.state?.journal ?: emptyList()
val AppData.allJournal: List<JournalEntry> get() = journal + familyJournal
/**
 * Own plants come first in allPlants, so a duplicated id resolves to the own plant; a null id
 * returns null.
 */
fun AppData.findPlant(plantId: String?): Plant? = plantId?.let { id -> allPlants.firstOrNull { it.id == id } }
/**
 * Null family or state yields false.
 */
fun AppData.isFamilyPlant(plantId: String): Boolean = family?.state?.plants?.any { it.id == plantId } == true
fun AppData.findFamilyPlan(planId: String): CarePlan? = family?.state?.plans?.firstOrNull { it.id == planId }
