/*
 * Holds four composable slot lambdas as top-level values that other screens pass into scoped
 * content parameters: a column-scoped diagnostics prompt, row-scoped button content and two
 * lazy-list items. Each lambda is built once, so every caller receives the same instance on each
 * recomposition. They share no state and need no call order.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.flora.ui.components.Text

/**
 * The receiver is ColumnScope, so this must be invoked from a Column-scoped slot, yet its content
 * is laid out inside its own Row.
 */
@androidx.compose.runtime.Stable
internal val diagnosticsLinkContent: @Composable ColumnScope.() -> Unit =
    @Composable {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "🩺", fontSize = 26.sp)
            Spacer(Modifier.width(10.dp))
            // The weight(1f) gives this column all width left after the emoji, the 10dp spacer and
            // the trailing arrow, so long text wraps here and the arrow stays at the right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Не нашли причину?", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(text = "Откройте диагностику: симптомы, болезни и вредители.", color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodySmall)
            }
            Text(text = "›", color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }

@androidx.compose.runtime.Stable
internal val addPlantButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        // The RowScope receiver is not used; the slot only emits one label.
        Text(
            text = "Добавить себе",
            style = MaterialTheme.typography.titleMedium
        )
    }

@androidx.compose.runtime.Stable
internal val disclaimerItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // Muted onSurfaceVariant colour and bodySmall set this note apart from the main content.
        Text(
            text = "Данные о виде носят справочный характер. Учитывайте состояние конкретного растения.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

@androidx.compose.runtime.Stable
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // Adds 20dp of empty space after the preceding list items.
        Spacer(Modifier.height(20.dp))
    }
