/*
 * Builds the settings screen. Every control writes straight to the repository's stored settings
 * through one update helper. Reminder, theme and language controls change Settings fields. The
 * account card signs in or registers against a sync server with SyncApi, saves the returned token
 * in settings and re-checks it with the server whenever the token changes. Backup export and
 * import go through the system document pickers, which hand the chosen document to writeBackup or
 * restoreBackup around the repository's JSON export and import. A data reset runs only after a
 * confirmation dialog.
 */
package app.flora.ui.screens

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.LanguageSetting
import app.flora.data.Settings
import app.flora.data.ThemeMode
import app.flora.platform.canScheduleExactReminders
import app.flora.platform.defaultServerUrl
import app.flora.platform.openExactReminderSettings
import app.flora.platform.platformName
import app.flora.sync.SyncApi
import app.flora.sync.normalizeServerUrl
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.SectionTitle
import app.flora.ui.components.SurfaceCard
import app.flora.ui.components.Text
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(data: AppData, repository: FloraRepository) {
    // settings is the snapshot used for display. The update helper below applies each change to
    // repository.data.value.settings instead, so quick successive taps build on the newest stored
    // value rather than on one taken before the previous tap.
    val settings = data.settings
    // Changes apply to the stored settings at once.
    val update: ((Settings) -> Settings) -> Unit = { change -> repository.updateSettings(change(repository.data.value.settings)) }
    val resolver = LocalContext.current.contentResolver
    var backupMessage by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }
    // Creates a new JSON document where the user picks. A cancelled picker delivers a null uri,
    // and then nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) writeBackup(resolver, uri, repository)
    }
    // The message returned by restoreBackup shows under the backup buttons. A cancelled picker
    // leaves any earlier message in place.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backupMessage = restoreBackup(resolver, uri, repository)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        ScreenHeader("Настройки", "Напоминания, тема, данные")

        SectionTitle("Напоминания")
        SurfaceCard(8.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Ежедневная сводка", style = MaterialTheme.typography.titleSmall)
                    Hint("Короткое уведомление о задачах на сегодня.")
                }
                Switch(checked = settings.notificationsEnabled, onCheckedChange = { on -> update { it.copy(notificationsEnabled = on) } })
            }
            Text("Время сводки", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Hour steps wrap around the clock. Adding 23 modulo 24 subtracts one, so 0
                // becomes 23, and the plus button turns 23 into 0.
                OutlinedButton(onClick = { update { it.copy(digestHour = (it.digestHour + 23) % 24) } }) { Text("−") }
                // Zero-padded hour, for example 7 shows as 07:00.
                Text("%02d:00".format(settings.digestHour), style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = { update { it.copy(digestHour = (it.digestHour + 1) % 24) } }) { Text("+") }
            }
            // canScheduleExactReminders is a plain call, not observed state, so it is re-read only
            // when this card recomposes. The hint and its button show while it returns false.
            if (!canScheduleExactReminders()) {
                Hint("Для точного времени разрешите «Будильники и напоминания» в настройках Android. Без разрешения система может отложить уведомление.")
                TextButton(onClick = { openExactReminderSettings() }) { Text("Разрешить точные напоминания") }
            }
        }

        SectionTitle("Оформление")
        SurfaceCard(8.dp) {
            Text("Тема приложения", style = MaterialTheme.typography.titleSmall)
            Choices(listOf(ThemeMode.SYSTEM to "Системная", ThemeMode.LIGHT to "Светлая", ThemeMode.DARK to "Тёмная"),
                settings.themeMode) { mode -> update { it.copy(themeMode = mode) } }
            Text("Язык", style = MaterialTheme.typography.titleSmall)
            Choices(listOf(LanguageSetting.SYSTEM to "Системный", LanguageSetting.RU to "Русский", LanguageSetting.EN to "English"),
                settings.language) { language -> update { it.copy(language = language) } }
            Hint("Справочные тексты каталога, диагностики и гайдов пока на русском.")
        }

        SectionTitle("Аккаунт")
        AccountCard(settings, update)

        SyncSettingsCard(data, repository)

        SectionTitle("Данные")
        SurfaceCard(8.dp) {
            Text("Резервная копия", style = MaterialTheme.typography.titleSmall)
            Hint("Сохраните растения, журнал, вишлист и настройки в JSON-файл. Токен сервера в копию не включается.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Offers backup.json as the suggested file name, which the user can change in the
                // picker.
                Button(onClick = { exportLauncher.launch("backup.json") }) { Text("Создать копию") }
                OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json")) }) { Text("Восстановить") }
            }
            backupMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            TextButton(onClick = { confirmReset = true }) {
                Text("Сбросить все данные", color = MaterialTheme.colorScheme.error)
            }
        }

        SectionTitle("О приложении")
        SurfaceCard(8.dp) {
            Text("Уход и посадка комнатных растений. Работает офлайн; локальный сервер и аккаунт на Mac — по желанию, без облака.",
                style = MaterialTheme.typography.bodyMedium)
            Hint(platformName())
        }
    }

    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Сбросить все данные?") },
            text = { Text("Будут удалены все растения, расписания и журнал. Настройки сохранятся. Отменить действие нельзя.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    repository.resetAllData()
                }) { Text("Сбросить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Отмена") } }
        )
    }
}

/** Sign-in or registration while signed out; the account, its server check and sign-out while signed in. */
@Composable
private fun AccountCard(settings: Settings, update: ((Settings) -> Settings) -> Unit) {
    val api = remember { SyncApi() }
    DisposableEffect(api) { onDispose { api.close() } }
    val scope = rememberCoroutineScope()
    // A blank stored URL falls back to the platform default. That value is used for the token
    // check and also seeds the address field.
    val serverUrl = settings.serverUrl.ifBlank { defaultServerUrl() }
    val token = settings.serverToken
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    // Seeded only once. Later changes to the stored URL do not overwrite what the user has typed.
    var address by remember { mutableStateOf(serverUrl) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var userName by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    var unconfirmed by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    // Clears the token and resets serverRevision to 0. The token change restarts the
    // LaunchedEffect below and switches the card to the sign-in form.
    val signOut = { update { it.copy(serverToken = "", serverRevision = 0) } }

    // Checks the saved token with the server on entering and after each sign-in.
    LaunchedEffect(token) {
        // Cleared before the blank check so that a stale warning disappears on sign-out. A new
        // token cancels any check still running and starts another against serverUrl as it was at
        // that moment. userName is overwritten only on success.
        unconfirmed = false
        if (token.isBlank()) return@LaunchedEffect
        checking = true
        val me = api.me(serverUrl, token)
        checking = false
        me.onSuccess { userName = it.name }
        unconfirmed = me.isFailure
    }

    fun submit() {
        val mail = email.trim()
        // The address is normalized first. If normalizeServerUrl throws, its message becomes the
        // error and nothing is sent.
        val url = runCatching { normalizeServerUrl(address) }.getOrElse { error = it.message; return }
        error = when {
            '@' !in mail || '.' !in mail -> "Введите корректный email"
            password.length < 8 -> "Пароль должен быть не короче 8 символов"
            else -> null
        }
        // busy is checked after validation, so a submit during a running request still refreshes
        // the error text but sends nothing.
        if (error != null || busy) return
        scope.launch {
            busy = true
            // Registration sends the trimmed name, which may be empty.
            val result = if (mode == AuthMode.LOGIN) {
                api.login(url, mail, password)
            } else {
                api.register(serverUrl = url, name = name.trim(), email = mail, password = password)
            }
            busy = false
            // The normalized URL and the new token are stored together. The token change then
            // triggers the server check above.
            result.onSuccess { session ->
                userName = session.name
                update { it.copy(serverUrl = url, serverToken = session.token) }
            }.onFailure { error = it.message }
        }
    }

    SurfaceCard(8.dp) {
        if (token.isNotBlank()) {
            // The heading prefers the name from the server, then the typed email, then the server
            // URL. The typed email is empty whenever the card was composed afresh and nothing was
            // typed.
            Text("Вы вошли как ${userName ?: email.trim().ifBlank { serverUrl }}", style = MaterialTheme.typography.titleSmall)
            if (checking) Hint("Проверяем аккаунт на сервере…")
            if (unconfirmed) {
                Text("Сервер не подтвердил аккаунт.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                Hint("Возможно, сервер выключен или токен недействителен. Растения остаются на устройстве; синхронизация продолжится, когда сервер будет доступен.")
                // Signs out at once, without the confirmation dialog that «Выйти» uses.
                OutlinedButton(onClick = signOut) { Text("Войти заново") }
            }
            TextButton(onClick = { confirmLogout = true }) { Text("Выйти") }
        } else {
            Hint("Войдите или создайте аккаунт, чтобы хранить растения и журнал на локальном сервере. Приложение работает и без аккаунта.")
            Choices(listOf(AuthMode.LOGIN to "Вход", AuthMode.REGISTER to "Регистрация"), mode) { mode = it }
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Адрес сервера") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            if (mode == AuthMode.REGISTER) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя (необязательно)") }, singleLine = true)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Button(onClick = { submit() }, enabled = !busy) {
                Text(if (mode == AuthMode.LOGIN) "Войти" else "Создать аккаунт")
            }
        }
    }

    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Токен будет удалён с устройства, синхронизация остановится. Локальные растения и журнал останутся.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    signOut()
                }) { Text("Выйти") }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Отмена") } }
        )
    }
}

/** Writes exportBackup() to the document the user picked; false when it can't be written. */
internal fun writeBackup(resolver: ContentResolver, uri: Uri, repository: FloraRepository): Boolean = runCatching {
    // openOutputStream can return null, and !! turns that into an exception. runCatching catches
    // it along with any write failure, so each failure comes back as false.
    resolver.openOutputStream(uri)!!.use { it.write(repository.exportBackup().encodeToByteArray()) }
}.isSuccess

/** Restores the picked document with importBackup and returns the message to show. */
internal fun restoreBackup(resolver: ContentResolver, uri: Uri, repository: FloraRepository): String {
    // A null stream and a read error both give null text. That null is reported with the same
    // message as a backup that importBackup rejects.
    val text = runCatching { resolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } }.getOrNull()
    return if (text != null && repository.importBackup(text)) "Данные восстановлены." else "Не удалось прочитать резервную копию."
}

@Composable
private fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** A row of chips choosing one value. */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // Each option value is compared to selected with ==, and onSelect receives the value, not its
    // label.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}
