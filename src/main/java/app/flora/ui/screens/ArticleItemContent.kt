/*
 * Shows a planting article as a card whose header is always visible and whose paragraphs appear
 * only while the caller-owned expandedId holds this article's id. Because the state holds a single
 * id, cards sharing it can have at most one expanded at a time.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.flora.ui.components.Text

// Renders one collapsible article card; tapping toggles which article is expanded.
@Composable
internal fun ArticleItemContent(article: PlantingArticle, expandedId: MutableState<String?>) {
    // Null means no card is expanded; for example, with expandedId "a", only the article with id
    // "a" shows its body.
    val expanded = expandedId.value == article.id
    // The lambda is keyed on expanded and article so it is rebuilt when either changes; a stale
    // capture would keep writing the old toggle value.
    val onClick =
        remember(expanded, article) {
            { expandedId.value = if (expanded) null else article.id }
        }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(article.emoji, fontSize = 26.sp)
                Spacer(Modifier.width(10.dp))
                // Weight gives the title all leftover row width, pushing the sign to the right
                // edge.
                Text(
                    article.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (expanded) "−" else "+",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Collapsed cards compose no paragraphs; an empty list still adds the spacer.
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                article.paragraphs.forEach { p ->
                    Text(
                        p,
                        modifier = Modifier.padding(vertical = 3.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
