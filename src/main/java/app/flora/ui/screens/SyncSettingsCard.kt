/*
 * Renders a settings card that drives account sync with a server: upload to it, download from it,
 * a connection check, and a version-conflict dialog. Each action runs in a coroutine from the
 * composition's scope. A shared busy flag guards every action, and each one reports through shared
 * message and isError state, which the card shows in primary or error color. Uploading sends local
 * photos first, then the app data with the last known revision, then the family state through
 * syncFamily. A push conflict stores the server copy in conflict, which opens the dialog.
 * Downloading applies the server data, then the family through pullFamily, then missing photos.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.platform.defaultServerUrl
import app.flora.platform.formatDateTime
import app.flora.sync.FamilyPushResult
import app.flora.sync.FamilyResult
import app.flora.sync.PullResult
import app.flora.sync.PushResult
import app.flora.sync.RemoteState
import app.flora.sync.SyncApi
import app.flora.sync.downloadMissingPhotos
import app.flora.sync.mergeFamilyState
import app.flora.sync.uploadLocalPhotos
import app.flora.ui.components.Text
import kotlinx.coroutines.launch

@Composable
fun SyncSettingsCard(
    data: AppData,
    repository: FloraRepository
) {
    // Coroutines launched from this scope are cancelled when the card leaves composition, so an
    // action still running stops with the screen.
    val scope = rememberCoroutineScope()
    // One SyncApi per card instance, kept across recompositions; DisposableEffect(Unit) closes it
    // once, on disposal, not on each recomposition.
    val api = remember { SyncApi() }
    DisposableEffect(Unit) {
        onDispose { api.close() }
    }
    // A blank stored URL falls back to the platform default, so the card always has an address
    // both to call and to display.
    val baseUrl = data.settings.serverUrl.ifBlank { defaultServerUrl() }
    // Read from the data passed into this composition; a blank value stops every action that goes
    // through requireToken.
    val token = data.settings.serverToken
    // Every entry point returns early while this is true, and the buttons are disabled from it, so
    // at most one of those actions runs at a time.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val isError = remember { mutableStateOf(false) }
    // A non-null value holds the server copy returned by a rejected push and makes the dialog
    // below appear; setting it to null closes the dialog.
    val conflict = remember { mutableStateOf<RemoteState?>(null) }

    // Sets an error message as a side effect, so callers only need to return when it yields false.
    fun requireToken(): Boolean {
        if (token.isBlank()) {
            message.value = "Войдите в аккаунт, чтобы синхронизировать данные."
            isError.value = true
            return false
        }
        return true
    }

    fun syncNow() {
        // The busy check comes first, so a click while busy leaves the current message untouched.
        if (busy.value || !requireToken()) return
        scope.launch {
            busy.value = true
            isError.value = false
            message.value = "Синхронизация…"
            // Reads the repository's current value, not data, which is the snapshot this
            // composition received.
            val uploadedPhotos = uploadLocalPhotos(api, baseUrl, token, repository.data.value)
            // Any failed photo upload stops here, so the data push is not attempted and the server
            // revision is left unchanged.
            if (uploadedPhotos.hasProblems) {
                message.value = "Не удалось загрузить фото (${uploadedPhotos.failed}). Синхронизация остановлена."
                isError.value = true
                busy.value = false
                return@launch
            }
            // The base revision comes from the composition snapshot; a Conflict answer means the
            // server did not accept it, and the user must choose in the dialog.
            when (val result = api.push(baseUrl, token, data.settings.serverRevision, repository.exportForSync())) {
                is PushResult.Success -> {
                    // markSynced runs before the family sync, so a family failure still leaves
                    // this data push recorded; only the message and its color report the family
                    // problem.
                    repository.markSynced(result.revision)
                    val familyError = syncFamily(api, baseUrl, token, repository)
                    message.value = "Синхронизировано · ревизия ${result.revision}" +
                        (if (uploadedPhotos.uploaded > 0) " · фото: ${uploadedPhotos.uploaded}" else "") +
                        (if (familyError == null) " · семья" else " · семья: $familyError")
                    // For example, revision 12, 3 uploaded photos and no family error give
                    // "…ревизия 12 · фото: 3 · семья" in the primary color.
                    isError.value = familyError != null
                }
                is PushResult.Conflict -> {
                    // isError stays false here, so the notice shows in the primary color while the
                    // dialog asks how to resolve it.
                    conflict.value = result.state
                    message.value = "На сервере есть более новые данные"
                }
                is PushResult.Failure -> {
                    message.value = result.message
                    isError.value = true
                }
            }
            // Reached after every branch; only the photo-failure return above resets busy on its
            // own.
            busy.value = false
        }
    }

    fun checkNow() {
        if (busy.value || !requireToken()) return
        scope.launch {
            busy.value = true
            isError.value = false
            message.value = "Проверка соединения…"
            // Only reads the server state and reports its revision or that nothing is stored yet;
            // local data is not changed.
            when (val result = api.pull(baseUrl, token)) {
                is PullResult.Success -> message.value = "Сервер доступен · ревизия ${result.state.revision}"
                PullResult.NotFound -> message.value = "Сервер доступен · данных пока нет"
                is PullResult.Failure -> {
                    message.value = result.message
                    isError.value = true
                }
            }
            busy.value = false
        }
    }

    fun downloadNow() {
        if (busy.value || !requireToken()) return
        scope.launch {
            busy.value = true
            isError.value = false
            message.value = "Загрузка с сервера…"
            when (val result = api.pull(baseUrl, token)) {
                is PullResult.Success -> {
                    // The server copy replaces local data before the family and photos are
                    // fetched; NotFound and Failure leave local data as it was.
                    repository.applyRemoteState(result.state.data, result.state.revision)
                    val familyError = pullFamily(api, baseUrl, token, repository)
                    // Uses the data the server sent rather than the repository, so the photo list
                    // matches exactly what was applied.
                    val downloadedPhotos = downloadMissingPhotos(api, baseUrl, token, result.state.data)
                    message.value = "Данные пользователя загружены · ревизия ${result.state.revision}" +
                        (if (downloadedPhotos.downloaded > 0) " · фото: ${downloadedPhotos.downloaded}" else "") +
                        (if (downloadedPhotos.hasProblems) " · ошибок фото: ${downloadedPhotos.failed}" else "") +
                        (if (familyError != null) " · семья: $familyError" else "")
                    // The data stays applied even when the status turns red for photo or family
                    // problems.
                    isError.value = downloadedPhotos.hasProblems || familyError != null
                }
                PullResult.NotFound -> message.value = "У пользователя пока нет данных на сервере"
                is PullResult.Failure -> {
                    message.value = result.message
                    isError.value = true
                }
            }
            busy.value = false
        }
    }

    fun forceUpload() {
        // Clears conflict first because the dialog calls this; unlike the other actions it does
        // not go through requireToken.
        conflict.value = null
        if (busy.value) return
        // Read at click time rather than from data, so the token and revision include any change
        // made just before, such as mergeRemoteState in mergeAndUpload.
        val freshSettings = repository.data.value.settings
        scope.launch {
            busy.value = true
            isError.value = false
            message.value = "Загрузка локальных данных…"
            val uploadedPhotos = uploadLocalPhotos(api, baseUrl, freshSettings.serverToken, repository.data.value)
            if (uploadedPhotos.hasProblems) {
                message.value = "Не удалось загрузить фото (${uploadedPhotos.failed}). Загрузка остановлена."
                isError.value = true
                busy.value = false
                return@launch
            }
            // force = true carries the overwrite request; a Conflict answer here is reported as a
            // refusal instead of reopening the dialog.
            val result = api.push(baseUrl, freshSettings.serverToken, freshSettings.serverRevision, repository.exportForSync(), force = true)
            when (result) {
                is PushResult.Success -> {
                    repository.markSynced(result.revision)
                    val familyError = syncFamily(api, baseUrl, freshSettings.serverToken, repository)
                    message.value = "Локальные данные загружены · ревизия ${result.revision}" +
                        (if (uploadedPhotos.uploaded > 0) " · фото: ${uploadedPhotos.uploaded}" else "") +
                        (if (familyError == null) " · семья" else " · семья: $familyError")
                    // Fetches photos referenced by the local data as it is after the push, which
                    // after a merge can include entries that came from the server.
                    val downloadedPhotos = downloadMissingPhotos(api, baseUrl, freshSettings.serverToken, repository.data.value)
                    if (downloadedPhotos.downloaded > 0) {
                        // Appends to the status already built, so the count shows only when it is
                        // above zero; photo errors only turn the message red.
                        message.value = "${message.value} · скачано фото: ${downloadedPhotos.downloaded}"
                    }
                    isError.value = downloadedPhotos.hasProblems || familyError != null
                }
                is PushResult.Failure -> {
                    message.value = result.message
                    isError.value = true
                }
                is PushResult.Conflict -> {
                    message.value = "Сервер отклонил перезапись"
                    isError.value = true
                }
            }
            busy.value = false
        }
    }

    // Merges into local data under the server revision, then force-pushes the result; forceUpload
    // reads that revision back through freshSettings.
    fun mergeAndUpload(remote: RemoteState) {
        conflict.value = null
        repository.mergeRemoteState(remote.data, remote.revision)
        forceUpload()
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Синхронизация",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Сервер: $baseUrl",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Адрес сервера задан приложением. Аккаунт настраивается в разделе выше.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The progress bar is shown only while an action holds busy.
            if (busy.value) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            message.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    color = if (isError.value) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown only after a sync time has been stored; the revision shown next to it comes
            // from the same settings.
            data.settings.lastSyncAtMillis?.let { syncedAt ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Последняя синхронизация: ${formatDateTime(syncedAt)} · ревизия ${data.settings.serverRevision}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while busy, matching the early return at the top of each action.
                Button(onClick = { syncNow() }, enabled = !busy.value) { Text("Синхронизировать") }
                OutlinedButton(onClick = { downloadNow() }, enabled = !busy.value) { Text("Скачать") }
            }
            // The connection check shares the same busy guard, so it cannot overlap a sync or a
            // download.
            TextButton(onClick = { checkNow() }, enabled = !busy.value) { Text("Проверить соединение") }
            Text(
                text = "Локальные данные остаются на устройстве. При смене аккаунта сначала нажмите «Скачать» или сбросьте локальные данные.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Confirming applies the server state right away, then fetches the family and photos in the
    // background; photo or family problems turn the message red, as in downloadNow.
    conflict.value?.let { remote ->
        AlertDialog(
            onDismissRequest = { conflict.value = null },
            confirmButton = {
                TextButton(onClick = {
                    repository.applyRemoteState(remote.data, remote.revision)
                    conflict.value = null
                    isError.value = false
                    message.value = "Данные загружены с сервера · ревизия ${remote.revision}"
                    scope.launch {
                        // busy is not changed by this coroutine, so the buttons stay enabled while
                        // the family and photos are fetched.
                        val familyError = pullFamily(api, baseUrl, token, repository)
                        // Uses the remote data captured when the dialog opened, the same data just
                        // applied above.
                        val downloadedPhotos = downloadMissingPhotos(api, baseUrl, token, remote.data)
                        message.value = "Данные загружены с сервера · ревизия ${remote.revision}" +
                            (if (downloadedPhotos.downloaded > 0) " · фото: ${downloadedPhotos.downloaded}" else "") +
                            (if (familyError != null) " · семья: $familyError" else "")
                        isError.value = downloadedPhotos.hasProblems || familyError != null
                    }
                }) { Text("Скачать с сервера") }
            },
            dismissButton = {
                TextButton(onClick = { conflict.value = null }) { Text("Отмена") }
            },
            title = { Text("Конфликт версий") },
            text = {
                Column {
                    // Compares the server revision with the local one from this composition's
                    // settings snapshot.
                    Text(
                        text = "На сервере ревизия ${remote.revision}, а на устройстве — ${data.settings.serverRevision}. Данные различаются."
                    )
                    Spacer(Modifier.height(10.dp))
                    // Overwrites the server with local data and ignores the remote content; the
                    // dialog closes because forceUpload clears conflict.
                    TextButton(onClick = { forceUpload() }) { Text("Загрузить локальные поверх сервера") }
                    // Passes the remote captured when the dialog opened, not a fresh pull.
                    TextButton(onClick = { mergeAndUpload(remote) }) { Text("Объединить данные и загрузить") }
                }
            }
        )
    }
}

/**
 * Yields null on success after replacing the local family with the server's (which may be null),
 * or the server's error text, which callers append to the status line.
 */
private suspend fun pullFamily(
    api: SyncApi,
    baseUrl: String,
    token: String,
    repository: FloraRepository
): String? =
    when (val result = api.fetchFamily(baseUrl, token)) {
        is FamilyResult.Success -> {
            repository.applyFamily(result.response.family)
            null
        }
        is FamilyResult.Failure -> result.message
    }

private suspend fun syncFamily(
    api: SyncApi,
    baseUrl: String,
    token: String,
    repository: FloraRepository
): String? {
    // With no local family there is nothing to push, so the server copy is pulled instead.
    val local = repository.data.value.family ?: return pullFamily(api, baseUrl, token, repository)
    // Sends the local revision as the base, so the server can answer Conflict when its copy
    // differs.
    return when (val result = api.pushFamilyState(baseUrl, token, local.revision, local.state)) {
        is FamilyPushResult.Success -> {
            repository.markFamilySynced(result.revision, result.updatedAt)
            null
        }
        is FamilyPushResult.Failure -> result.message
        is FamilyPushResult.Conflict -> {
            // A Conflict carrying a null family clears the local family and counts as success.
            val remote = result.response.family
            if (remote == null) {
                repository.applyFamily(null)
                null
            } else {
                // Name, owner, members, invites and timestamps come from the server as they are;
                // only state is merged, and the server revision is adopted so the forced push
                // below carries it.
                val merged = local.copy(
                    name = remote.name,
                    ownerUserId = remote.ownerUserId,
                    members = remote.members,
                    invites = remote.invites,
                    revision = remote.revision,
                    updatedAt = remote.updatedAt,
                    state = mergeFamilyState(local.state, remote.state)
                )
                // The merged family is stored before pushing, so if that push fails the local copy
                // stays merged but markFamilySynced is not called.
                repository.applyFamily(merged)
                // Second, forced push of the merged state; a further Conflict yields a fixed
                // message instead of another merge round.
                when (val forced = api.pushFamilyState(baseUrl, token, merged.revision, merged.state, force = true)) {
                    is FamilyPushResult.Success -> {
                        repository.markFamilySynced(forced.revision, forced.updatedAt)
                        null
                    }
                    is FamilyPushResult.Failure -> forced.message
                    is FamilyPushResult.Conflict -> "не удалось объединить семейные данные"
                }
            }
        }
    }
}
