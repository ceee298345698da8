package app.flora.ui.screens

/**
 * Only two filter values exist; there is no combined all-items option.
 */
private enum class WishlistFilter { WANTED, ACQUIRED }
