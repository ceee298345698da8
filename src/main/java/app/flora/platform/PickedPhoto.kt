package app.flora.platform

/**
 * Carries picked image bytes and a name such as "camera.jpg".
 */
public data class PickedPhoto(public val bytes: ByteArray, public val fileName: String)
