/*
 * Sends a family invite to the entered email through the sync server and passes the reply to
 * applyFamily. It then empties the email field if no error status was set.
 */
package app.flora.ui.screens

import androidx.compose.runtime.MutableState
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.sync.SyncApi

suspend fun inviteByEmail(
    api: SyncApi,
    serverUrl: String,
    token: String,
    busy: MutableState<Boolean>,
    inviteEmail: MutableState<String>,
    repository: FloraRepository,
    incoming: MutableState<List<IncomingFamilyInvite>>,
    statusIsError: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    busy.value = true
    // Whitespace around the typed address is trimmed before sending, but the field keeps it until
    // it is cleared.
    applyFamily(repository, incoming, statusIsError, status, api.inviteFamily(serverUrl, token, inviteEmail.value.trim()))
    // Clear the input only when the invite went through
    if (!statusIsError.value) inviteEmail.value = ""
    busy.value = false
}
