/*
 * Cancels a family invite sent by this user, by its id, on the sync server. A failure becomes an
 * error status, and a success triggers refresh with the same token, scope and state holders.
 */
package app.flora.ui.screens

import androidx.compose.runtime.MutableState
import app.flora.data.FamilyInvite
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.sync.SyncApi
import kotlinx.coroutines.CoroutineScope

suspend fun cancelInvite(
    api: SyncApi,
    serverUrl: String,
    token: String,
    invite: FamilyInvite,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: FloraRepository,
    incoming: MutableState<List<IncomingFamilyInvite>>,
) {
    busy.value = true
    // Only one of the chained handlers runs, depending on whether the Result failed.
    api.cancelFamilyInvite(serverUrl, token, invite.id)
        .onFailure { status.value = it.message; statusIsError.value = true }
        .onSuccess { refresh(token, scope, api, serverUrl, repository, busy, incoming, statusIsError, status) }
    busy.value = false
}
