package app.flora.ui.screens

// Default content type: every item shares the same (null) type.
object NullItemKey : (Any?) -> Nothing? by { null }
