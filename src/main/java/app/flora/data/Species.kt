/*
 * Describes one plant species and its care needs as an immutable record that kotlinx.serialization
 * can encode and decode, with a nested list of SpeciesImage values.
 */
package app.flora.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats every property without a default as required, so decoding input
 * that lacks, say, tempMin or tips fails, while missing extended fields fall back to empty
 * strings, empty lists or zero.
 */
@Serializable
data class Species(
    val id: String,
    val name: String,
    val latin: String,
    val emoji: String,
    val category: String,
    val description: String,
    val light: String,
    val waterSummerDays: Int,
    val waterWinterDays: Int,
    val humidity: String,
    val tempMin: Int,
    val tempMax: Int,
    val soil: String,
    val fertilizerDays: Int,
    val repotMonths: Int,
    val difficulty: String,
    val toxicPets: Boolean,
    val toxicHumans: Boolean,
    val tips: List<String>,
    // Extended fields -- all optional so data without them still parses.
    val family: String = "",
    val origin: String = "",
    val growthRate: String = "",
    val maxHeightCm: Int = 0,
    val wateringNotes: String = "",
    val pruning: String = "",
    val propagation: String = "",
    val pests: List<String> = emptyList(),
    val commonProblems: List<String> = emptyList(),
    val seasonalCare: String = "",
    val flowering: String = "",
    // Images per species; empty when none are given.
    val images: List<SpeciesImage> = emptyList(),
)
