package app.flora.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.flora.data.AppData
import app.flora.data.Catalog
import app.flora.data.Plant
import app.flora.data.emoji
import app.flora.data.title
import app.flora.domain.dueLabelShort
import app.flora.domain.nextTaskFor
import app.flora.domain.plantAgeLabel
import app.flora.platform.loadPlantPhoto
import app.flora.sync.mediaUrl
import app.flora.ui.components.EmojiBadge
import app.flora.ui.components.Text
import coil3.compose.AsyncImage

/** A plant in the Plants grid: picture, name, location, age and its next care task. */
@Composable
fun PlantCard(plant: Plant, data: AppData, today: Long, serverUrl: String, onOpenPlant: (String) -> Unit) {
    val next = nextTaskFor(data, plant.id, today)
    Card(
        onClick = { onOpenPlant(plant.id) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            PlantPicture(plant, serverUrl)
            Spacer(Modifier.height(8.dp))
            Text(plant.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(plant.location, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(plantAgeLabel(plant, today), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (next != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "${next.plan.type.emoji} ${next.plan.type.title} · ${dueLabelShort(next.dueInDays)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (next.isOverdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/** An archived plant: picture and name only, since it has no tasks. */
@Composable
fun ArchivedPlantCard(plant: Plant, serverUrl: String, onOpenPlant: (String) -> Unit) {
    Card(
        onClick = { onOpenPlant(plant.id) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(14.dp)) {
            PlantPicture(plant, serverUrl)
            Spacer(Modifier.height(8.dp))
            Text(plant.name, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The plant's last photo, else its species' first image, else its emoji. */
@Composable
internal fun PlantPicture(plant: Plant, serverUrl: String) {
    val photo = plant.photos.lastOrNull()
    val bitmap = remember(photo?.fileName) {
        photo?.let { loadPlantPhoto(it.fileName) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }
    val imageUrl = Catalog.byId(plant.speciesId)?.images?.firstOrNull()?.let { mediaUrl(serverUrl, it.path) }
    val shape = Modifier.size(56.dp).clip(CircleShape)
    when {
        bitmap != null -> Image(bitmap, plant.name, shape, contentScale = ContentScale.Crop)
        imageUrl != null -> AsyncImage(imageUrl, plant.name, shape, contentScale = ContentScale.Crop)
        else -> EmojiBadge(plant.emoji, 56.dp, accentSeed = plant.id)
    }
}
