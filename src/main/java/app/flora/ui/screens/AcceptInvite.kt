/*
 * Accepts an incoming family invite by its id on the sync server and passes the server's reply to
 * applyFamily, along with the state holders it updates.
 */
package app.flora.ui.screens

import androidx.compose.runtime.MutableState
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.sync.SyncApi

suspend fun acceptInvite(
    api: SyncApi,
    serverUrl: String,
    token: String,
    invite: IncomingFamilyInvite,
    busy: MutableState<Boolean>,
    repository: FloraRepository,
    incoming: MutableState<List<IncomingFamilyInvite>>,
    statusIsError: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    // busy stays true for the whole suspending request.
    busy.value = true
    applyFamily(repository, incoming, statusIsError, status, api.acceptFamilyInvite(serverUrl, token, invite.id))
    busy.value = false
}
