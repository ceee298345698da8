package app.flora.ui.screens

/**
 * Wishlist chips: items still wanted, or already acquired. There is no combined all-items option.
 */
enum class WishlistFilter { WANTED, ACQUIRED }
