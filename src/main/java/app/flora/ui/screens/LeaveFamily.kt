/*
 * Leaves the current family on the sync server. On success it clears the stored family and pending
 * invites and shows a confirmation; on failure it shows the error message as an error status.
 */
package app.flora.ui.screens

import androidx.compose.runtime.MutableState
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.sync.SyncApi

suspend fun leaveFamily(
    api: SyncApi,
    serverUrl: String,
    token: String,
    busy: MutableState<Boolean>,
    repository: FloraRepository,
    incoming: MutableState<List<IncomingFamilyInvite>>,
    status: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
) {
    busy.value = true
    api.leaveFamily(serverUrl, token)
        .onSuccess {
            repository.applyFamily(null)
            incoming.value = emptyList()
            status.value = "Вы покинули семью"
            // The flag is reset so that a message left from an earlier failure is not shown in
            // error style.
            statusIsError.value = false
        }
        .onFailure { status.value = it.message; statusIsError.value = true }
    busy.value = false
}
