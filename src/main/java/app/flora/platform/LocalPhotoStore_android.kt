/*
 * Keeps wishlist and plant photos as files in two folders under the app's private files directory.
 * The save functions sanitize the suggested name, build a prefixed key, shrink the image through
 * downscalePhoto and return the key, or null on failure. Callers pass that key back to the load,
 * URI and delete functions, which resolve it in the same folder. The store functions instead write
 * bytes unchanged under a sanitized name.
 */
package app.flora.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

private const val WISHLIST_DIR = "wishlist"

/**
 * Creates the folder on first use, so every caller can read or write in it directly.
 */
private fun wishlistDir(): File {
    val dir = File(FloraAndroid.requireContext().filesDir, WISHLIST_DIR)
    if (!dir.exists()) dir.mkdirs()
    return dir
}

fun saveWishlistPhoto(bytes: ByteArray, suggestedName: String): String? {
    // Any exception, such as a failed write, yields null instead of a key.
    return runCatching {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my photo.png" turns into "my_photo.png"; an empty name falls back to "photo.jpg".
        val rawBase = suggestedName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val base = rawBase.ifBlank { "photo.jpg" }
        // The wl- prefix keeps these keys apart from plant keys, which start with pl-.
        val key = "wl-${nowMillis()}-$base"
        val target = File(wishlistDir(), key)
        // Store a downscaled version. Fall back to the original bytes if the image can't be decoded.
        val scaled = downscalePhoto(bytes) ?: bytes
        target.writeBytes(scaled)
        key
    }.getOrNull()
}

fun wishlistPhotoUri(fileName: String): String? {
    if (fileName.isBlank()) return null
    val f = File(wishlistDir(), fileName)
    // A missing file gives null rather than a URI that points nowhere.
    return if (f.exists()) f.toURI().toString() else null
}

fun loadWishlistPhoto(fileName: String): ByteArray? {
    if (fileName.isBlank()) return null
    val f = File(wishlistDir(), fileName)
    if (!f.isFile) return null
    return runCatching { f.readBytes() }.getOrNull()
}

fun deleteWishlistPhoto(fileName: String) {
    if (fileName.isBlank()) return
    // Errors and a missing file are both ignored, and the caller gets no result.
    runCatching { File(wishlistDir(), fileName).delete() }
}

private const val PLANT_DIR = "plants"

private fun plantDir(): File {
    val dir = File(FloraAndroid.requireContext().filesDir, PLANT_DIR)
    if (!dir.exists()) dir.mkdirs()
    return dir
}

fun savePlantPhoto(bytes: ByteArray, suggestedName: String): String? {
    return runCatching {
        // Uses the same sanitizing and fallbacks as the wishlist save.
        val raw = suggestedName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "photo.jpg" }
        val key = "pl-${nowMillis()}-$raw"
        File(plantDir(), key).writeBytes(downscalePhoto(bytes) ?: bytes)
        key
    }.getOrNull()
}

fun loadPlantPhoto(fileName: String): ByteArray? {
    if (fileName.isBlank()) return null
    val f = File(plantDir(), fileName)
    return if (f.isFile) runCatching { f.readBytes() }.getOrNull() else null
}

fun deletePlantPhoto(fileName: String) {
    if (fileName.isBlank()) return
    runCatching { File(plantDir(), fileName).delete() }
}

// Downscale to at most maxSide px on the long edge and re-encode as JPEG. Returns null if the bytes
// can't be decoded, so callers can fall back to storing the original.
private fun downscalePhoto(bytes: ByteArray, maxSide: Int = 1400): ByteArray? {
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // The bounds-only decode reads the size without allocating pixels, and data that can't be
        // read leaves the size non-positive.
        if (width <= 0 || height <= 0) return@runCatching null

        // Subsample at decode time (cheap) to roughly the target size, then scale exactly below.
        var sample = 1
        // Doubles the sample until the long edge is at most twice maxSide: for 4000x3000 with
        // maxSide 1400, the loop stops at 2 and decodes about 2000x1500.
        while (kotlin.math.max(width, height) / sample > maxSide * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null

        val longest = kotlin.math.max(decoded.width, decoded.height)
        // Continuing the example, 1400/2000 gives 0.7 and an output of 1400x1050; an image already
        // within maxSide gets a scale of 1 or more and is only re-encoded.
        val scale = maxSide.toFloat() / longest
        val out = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded

        ByteArrayOutputStream().use { stream ->
            out.compress(Bitmap.CompressFormat.JPEG, 86, stream)
            // The identity check avoids recycling decoded twice when no scaled copy was made.
            if (out !== decoded) out.recycle()
            decoded.recycle()
            stream.toByteArray()
        }
    }.getOrNull()
}

// Write a photo into this device's store under its sanitized name.
fun storeWishlistPhoto(fileName: String, bytes: ByteArray): Boolean {
    val safe = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
    if (safe.isBlank()) return false
    // Unlike the save functions, this adds no prefix and no rescaling, and it replaces any
    // existing file of that name.
    return runCatching { File(wishlistDir(), safe).writeBytes(bytes); true }.getOrDefault(false)
}

fun storePlantPhoto(fileName: String, bytes: ByteArray): Boolean {
    val safe = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
    if (safe.isBlank()) return false
    return runCatching { File(plantDir(), safe).writeBytes(bytes); true }.getOrDefault(false)
}
