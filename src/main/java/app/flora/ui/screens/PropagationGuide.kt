package app.flora.ui.screens

/** One propagation guide entry. */
data class PropagationGuide(
    val id: String,
    val emoji: String,
    val title: String,
    val whenTo: String,
    val needs: List<String>,
    val steps: List<String>,
    val mistakes: List<String>
)
