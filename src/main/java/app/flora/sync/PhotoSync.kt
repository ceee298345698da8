package app.flora.sync

import app.flora.data.AppData
import app.flora.platform.loadPlantPhoto
import app.flora.platform.loadWishlistPhoto
import app.flora.platform.storePlantPhoto
import app.flora.platform.storeWishlistPhoto

/**
 * Photo transfer in both directions is best-effort: a photo that cannot be
 * moved is counted in the returned summary instead of aborting the pass.
 */

/** Every photo file name the data references, plants first then wishlist. */
fun referencedPhotoNames(data: AppData): Set<String> = buildSet {
    // The set drops duplicates, so a file name shared by several plants or by a plant and a
    // wishlist item is transferred once per pass.
    for (plant in data.plants) {
        for (photo in plant.photos) add(photo.fileName)
    }
    for (item in data.wishlist) {
        // A wishlist item with no photo contributes nothing.
        item.photoFileName?.let { add(it) }
    }
}

/**
 * Local read, routed by the file-name prefix (wl-* for wishlist, pl-* for
 * plants). Names without a known prefix try the wishlist store, then plants.
 */
private fun loadLocalPhoto(fileName: String): ByteArray? = when {
    fileName.startsWith("wl-") -> loadWishlistPhoto(fileName)
    fileName.startsWith("pl-") -> loadPlantPhoto(fileName)
    else -> loadWishlistPhoto(fileName) ?: loadPlantPhoto(fileName)
}

/** Local store, routed by prefix like [loadLocalPhoto]; unknown prefixes go to the wishlist store. */
private fun storeLocalPhoto(fileName: String, bytes: ByteArray): Boolean = when {
    fileName.startsWith("wl-") -> storeWishlistPhoto(fileName, bytes)
    fileName.startsWith("pl-") -> storePlantPhoto(fileName, bytes)
    else -> storeWishlistPhoto(fileName, bytes)
}

/**
 * Pushes every locally readable photo the data references. Referenced photos
 * that cannot be read locally are counted as missing.
 */
suspend fun uploadLocalPhotos(
    api: SyncApi,
    serverUrl: String,
    token: String,
    data: AppData,
): PhotoSyncSummary {
    var uploaded = 0
    var missing = 0
    var failed = 0
    // Every referenced name lands in exactly one counter, so uploaded + missing + failed equals
    // the set size. For example, 5 names with 2 unreadable and 1 rejected upload give 2, 2, 1.
    for (fileName in referencedPhotoNames(data)) {
        val bytes = loadLocalPhoto(fileName)
        if (bytes == null) {
            missing++
            continue
        }
        // A failed upload is counted and the loop moves on to the next name.
        api.uploadPhoto(serverUrl, token, fileName, bytes)
            .onSuccess { uploaded++ }
            .onFailure { failed++ }
    }
    return PhotoSyncSummary(uploaded = uploaded, missing = missing, failed = failed)
}

/**
 * Fetches server photos this device does not have yet. Only referenced names
 * are fetched; a name the server has no bytes for is counted as missing.
 */
suspend fun downloadMissingPhotos(
    api: SyncApi,
    serverUrl: String,
    token: String,
    data: AppData,
): PhotoSyncSummary {
    var downloaded = 0
    var missing = 0
    var failed = 0
    for (fileName in referencedPhotoNames(data)) {
        // A photo that already exists locally is never re-downloaded or overwritten, and it is not
        // counted in the summary.
        if (loadLocalPhoto(fileName) != null) continue
        api.downloadPhoto(serverUrl, token, fileName)
            .onSuccess { bytes ->
                when {
                    // A successful call with no bytes counts as missing. A store that returns
                    // false counts as failed.
                    bytes == null -> missing++
                    storeLocalPhoto(fileName, bytes) -> downloaded++
                    else -> failed++
                }
            }
            .onFailure { failed++ }
    }
    return PhotoSyncSummary(downloaded = downloaded, missing = missing, failed = failed)
}
