package app.flora.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import app.flora.data.Catalog
import app.flora.data.FloraRepository
import app.flora.data.Species
import app.flora.platform.PlatformBackHandler
import app.flora.platform.defaultServerUrl
import app.flora.platform.setFormattingLanguageCode
import app.flora.platform.todayEpochDay
import app.flora.sync.CatalogResult
import app.flora.sync.SyncApi
import app.flora.ui.components.AdBanner
import app.flora.ui.components.Text
import app.flora.ui.i18n.AppLanguage
import app.flora.ui.i18n.LocalAppLanguage
import app.flora.ui.i18n.resolveAppLanguage
import app.flora.ui.screens.AddPlantDialog
import app.flora.ui.screens.CatalogScreen
import app.flora.ui.screens.DiagnosticsScreen
import app.flora.ui.screens.FamilyScreen
import app.flora.ui.screens.JournalScreen
import app.flora.ui.screens.MoreScreen
import app.flora.ui.screens.PhotoRecognitionDialog
import app.flora.ui.screens.PlantDetailScreen
import app.flora.ui.screens.PlantingScreen
import app.flora.ui.screens.PlantsScreen
import app.flora.ui.screens.RepotWizardScreen
import app.flora.ui.screens.SettingsScreen
import app.flora.ui.screens.SpeciesDetailScreen
import app.flora.ui.screens.TodayScreen
import app.flora.ui.screens.WishlistScreen
import app.flora.ui.theme.FloraTheme

/** Tabs in the bottom bar; the others open from «Ещё». */
private val barTabs = AppTab.entries.filter { it.ordinal <= AppTab.MORE.ordinal }

/** The whole app: theme, language, navigation over tabs and screens, dialogs and the ad slot. */
@Composable
fun FloraApp(repository: FloraRepository) {
    val dataState = repository.data.collectAsState()
    val data by dataState
    val settings = data.settings
    val serverUrl = settings.serverUrl.ifBlank { defaultServerUrl() }
    val language = resolveAppLanguage(settings.language)
    // Dates are formatted outside Compose, so their language follows the app's here.
    setFormattingLanguageCode(if (language == AppLanguage.EN) "en" else "ru")

    // Back stack: its last entry is shown; a tab starts a new stack.
    val stack = remember { mutableStateListOf<Screen>(Screen.Tab(AppTab.TODAY)) }
    val navigate: (Screen) -> Unit = { screen ->
        if (screen is Screen.Tab) stack.clear()
        stack.add(screen)
    }
    var addPlantOpen by remember { mutableStateOf(false) }
    var addPlantSpecies by remember { mutableStateOf<Species?>(null) }
    var recognizeOpen by remember { mutableStateOf(false) }
    val notePlantId = remember { mutableStateOf<String?>(null) }
    val pendingRepotPlantId = remember { mutableStateOf<String?>(null) }
    val openAddPlant: (Species?) -> Unit = { species ->
        addPlantSpecies = species
        addPlantOpen = true
    }

    // The server's catalog replaces the built-in one when it can be had.
    val catalogApi = remember { SyncApi() }
    DisposableEffect(catalogApi) { onDispose { catalogApi.close() } }
    LaunchedEffect(serverUrl) {
        val result = catalogApi.catalog(serverUrl)
        if (result is CatalogResult.Success) Catalog.replaceAll(result.response.species)
    }
    // A plant added for a repot is opened once it shows in the data.
    LaunchedEffect(data, pendingRepotPlantId.value) { navigateToPendingRepot(navigate, pendingRepotPlantId, dataState) }

    FloraTheme(settings.themeMode) {
        CompositionLocalProvider(LocalAppLanguage provides language) {
            val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
            PlatformBackHandler(enabled = stack.size > 1, onBack = back)
            val screen = stack.last()
            val today = todayEpochDay()
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (screen) {
                            is Screen.Tab -> when (screen.tab) {
                                AppTab.TODAY -> TodayScreen(
                                    data, repository, today,
                                    onOpenPlant = { navigate(Screen.PlantDetail(it)) },
                                    onAddPlant = { openAddPlant(null) },
                                    onAddNote = { notePlantId.value = it },
                                )
                                AppTab.PLANTS -> PlantsScreen(
                                    data, serverUrl, today,
                                    onOpenPlant = { navigate(Screen.PlantDetail(it)) },
                                    onAddPlant = { openAddPlant(null) },
                                    onRecognize = { recognizeOpen = true },
                                    onOpenCatalog = { navigate(Screen.Tab(AppTab.CATALOG)) },
                                )
                                AppTab.CATALOG -> CatalogScreen(onOpenSpecies = { navigate(Screen.SpeciesDetail(it)) })
                                AppTab.JOURNAL -> JournalScreen(data, onOpenPlant = { navigate(Screen.PlantDetail(it)) })
                                AppTab.PLANTING -> PlantingScreen(onOpenSpecies = { navigate(Screen.SpeciesDetail(it)) })
                                AppTab.MORE -> MoreScreen(
                                    data,
                                    onDiagnostics = { navigate(Screen.Tab(AppTab.DIAGNOSTICS)) },
                                    onRecognize = { recognizeOpen = true },
                                    onSettings = { navigate(Screen.Tab(AppTab.SETTINGS)) },
                                    onCatalog = { navigate(Screen.Tab(AppTab.CATALOG)) },
                                    onPlanting = { navigate(Screen.Tab(AppTab.PLANTING)) },
                                    onWishlist = { navigate(Screen.Wishlist) },
                                    onFamily = { navigate(Screen.Family) },
                                    onRepot = { navigate(Screen.Repot(it)) },
                                    onRepotSpecies = { species ->
                                        // The new plant gets the species' name and the first location.
                                        val plant = repository.addPlant(
                                            species, species.name, data.locations.firstOrNull().orEmpty(),
                                            potDiameterCm = 12, lastWateredDaysAgo = null, notes = "",
                                        )
                                        pendingRepotPlantId.value = plant.id
                                    },
                                    onAddPlant = { openAddPlant(null) },
                                )
                                AppTab.DIAGNOSTICS -> DiagnosticsScreen(data, repository)
                                AppTab.SETTINGS -> SettingsScreen(data, repository)
                            }
                            is Screen.PlantDetail -> PlantDetailScreen(
                                data, screen.id, repository, serverUrl,
                                onBack = back,
                                onRepot = { navigate(Screen.Repot(it)) },
                                onAddNote = { notePlantId.value = it },
                            )
                            is Screen.SpeciesDetail -> SpeciesDetailScreen(
                                screen.id, serverUrl,
                                onBack = back,
                                onAddPlant = { openAddPlant(it) },
                                onOpenDiagnostics = { navigate(Screen.Tab(AppTab.DIAGNOSTICS)) },
                            )
                            Screen.Family -> FamilyScreen(data, repository, onBack = back)
                            is Screen.Repot -> RepotWizardScreen(data, screen.id, repository, onBack = back, onDone = back)
                            Screen.Wishlist -> WishlistScreen(data, repository, onBack = back)
                        }
                    }
                    AdBanner(Modifier, onOpenCatalog = { navigate(Screen.Tab(AppTab.CATALOG)) })
                    NavigationBar {
                        barTabs.forEach { tab ->
                            NavigationBarItem(
                                selected = (screen as? Screen.Tab)?.tab == tab,
                                onClick = { navigate(Screen.Tab(tab)) },
                                icon = { Text(tab.emoji, fontSize = 20.sp) },
                                label = { Text(tab.shortTitle) },
                            )
                        }
                    }
                }
            }

            if (addPlantOpen) {
                AddPlantDialog(data, repository, addPlantSpecies, onDismiss = { addPlantOpen = false })
            }
            if (recognizeOpen) {
                PhotoRecognitionDialog(
                    serverUrl,
                    onDismiss = { recognizeOpen = false },
                    onAddPlant = { recognizeOpen = false; openAddPlant(it) },
                    onOpenSpecies = { recognizeOpen = false; navigate(Screen.SpeciesDetail(it)) },
                    onOpenCatalog = { recognizeOpen = false; navigate(Screen.Tab(AppTab.CATALOG)) },
                )
            }
            notePlantId.value?.let { plantId -> NoteDialog(onSave = { repository.addNote(plantId, it) }, onDismiss = { notePlantId.value = null }) }
        }
    }
}

/** A one-field dialog for a plant's journal note. */
@Composable
private fun NoteDialog(onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить заметку") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Заметка") }, minLines = 2) },
        confirmButton = {
            TextButton(onClick = { onSave(text); onDismiss() }, enabled = text.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
