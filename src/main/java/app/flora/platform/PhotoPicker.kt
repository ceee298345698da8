/*
 * Holds the gallery and camera actions and a camera flag.
 */
package app.flora.platform

public class PhotoPicker(
    public val pickFromGallery: () -> Unit,
    public val takePhoto: () -> Unit,
    public val canTakePhoto: Boolean,
)
