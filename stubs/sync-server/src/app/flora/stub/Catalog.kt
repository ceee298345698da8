// Stand-in for the app's sync server: the species catalog and colour-match recognition.
package app.flora.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.round
import kotlin.math.sqrt

@Serializable
data class Candidate(val catalogId: String, val label: String, val confidence: Double)

@Serializable
data class Recognition(
    val model: String,
    val provider: String,
    val supportedSpecies: Int,
    val candidates: List<Candidate>,
)

/** The catalog data file; each species may carry a server-only "stubColor": "#RRGGBB". */
class Catalog(text: String) {
    private val root = Json.parseToJsonElement(text).jsonObject
    private val species = root.getValue("species").jsonArray.map { it.jsonObject }
    private val colors = species.mapNotNull { entry ->
        entry["stubColor"]?.jsonPrimitive?.content?.let { entry to rgb(it) }
    }

    /** Body of GET /api/v1/catalog, without the stubColor fields. */
    val response: String = JsonObject(
        mapOf(
            "version" to root.getValue("version"),
            "species" to JsonArray(species.map { JsonObject(it - "stubColor") }),
        )
    ).toString()

    /** The 3 species nearest to the image's average colour, or null when the bytes are no image. */
    fun recognize(bytes: ByteArray): Recognition? {
        val image = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            null
        } ?: return null
        val average = averageColor(image)
        val candidates = colors
            .map { (entry, color) -> entry to distance(average, color) }
            .sortedBy { it.second }
            .take(3)
            .map { (entry, distance) ->
                Candidate(
                    entry.getValue("id").jsonPrimitive.content,
                    entry.getValue("name").jsonPrimitive.content,
                    round(1000.0 / (1.0 + distance / 100.0)) / 1000.0,
                )
            }
        return Recognition("stub-color-match", "local", colors.size, candidates)
    }

    companion object {
        fun load(): Catalog {
            val url = Catalog::class.java.getResource("/catalog.json") ?: error("catalog.json is not on the classpath")
            return Catalog(url.readText())
        }
    }
}

private fun rgb(hex: String): DoubleArray {
    val value = hex.removePrefix("#").toInt(16)
    return doubleArrayOf((value shr 16 and 0xFF).toDouble(), (value shr 8 and 0xFF).toDouble(), (value and 0xFF).toDouble())
}

// Samples at most about 256 x 256 pixels.
private fun averageColor(image: BufferedImage): DoubleArray {
    val step = maxOf(1, maxOf(image.width, image.height) / 256)
    val sum = DoubleArray(3)
    var count = 0
    for (y in 0 until image.height step step) {
        for (x in 0 until image.width step step) {
            val pixel = image.getRGB(x, y)
            sum[0] += (pixel shr 16 and 0xFF).toDouble()
            sum[1] += (pixel shr 8 and 0xFF).toDouble()
            sum[2] += (pixel and 0xFF).toDouble()
            count++
        }
    }
    return DoubleArray(3) { sum[it] / count }
}

private fun distance(a: DoubleArray, b: DoubleArray): Double =
    sqrt((0 until 3).sumOf { (a[it] - b[it]) * (a[it] - b[it]) })
