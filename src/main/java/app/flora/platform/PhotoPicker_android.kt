/*
 * Builds a remembered PhotoPicker whose actions open the system image picker or a camera preview
 * capture, and turns either result into a PickedPhoto for onPicked. Gallery picks are read as raw
 * bytes through the content resolver, while camera results arrive as a bitmap and are JPEG-encoded
 * at quality 90.
 */
package app.flora.platform

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import java.io.ByteArrayOutputStream

@Composable
public fun rememberPhotoPicker(onPicked: (PickedPhoto) -> Unit): PhotoPicker {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The launcher callbacks are registered once, so reading through this state makes them call
    // the latest onPicked.
    val currentOnPicked by androidx.compose.runtime.rememberUpdatedState(onPicked)
    val galleryLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A failed read, a missing stream or an empty result is dropped without calling onPicked.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { bytes ->
            currentOnPicked(PickedPhoto(bytes, "gallery.jpg"))
        }
    }
    val cameraLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.TakePicturePreview(),
    ) { bitmap: Bitmap? ->
        if (bitmap == null) return@rememberLauncherForActivityResult
        val output = ByteArrayOutputStream()
        // If compression fails, onPicked is not called.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
            currentOnPicked(PickedPhoto(output.toByteArray(), "camera.jpg"))
        }
    }
    // Keyed on both launchers, so recompositions return the same PhotoPicker.
    return remember(galleryLauncher, cameraLauncher) {
        PhotoPicker(
            pickFromGallery = {
                launchSafely {
                    galleryLauncher.launch(
                        androidx.activity.result.PickVisualMediaRequest(
                            androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                }
            },
            takePhoto = {
                launchSafely { cameraLauncher.launch(null) }
            },
            canTakePhoto = true,
        )
    }
}

/**
 * Any exception thrown while starting a picker is swallowed.
 */
private fun launchSafely(action: () -> Unit) {
    try {
        action()
    } catch (_: Exception) {
        // Launch failures are ignored.
    }
}
