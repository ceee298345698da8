/*
 * Creates a family named by the current field value on the sync server and hands the reply to
 * applyFamily, with busy set while the request runs.
 */
package app.flora.ui.screens

import androidx.compose.runtime.MutableState
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.sync.SyncApi

suspend fun createFamily(
    api: SyncApi,
    serverUrl: String,
    token: String,
    busy: MutableState<Boolean>,
    familyName: MutableState<String>,
    repository: FloraRepository,
    incoming: MutableState<List<IncomingFamilyInvite>>,
    statusIsError: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    busy.value = true
    // The name is sent as typed, without the trim that inviteByEmail applies to the email.
    applyFamily(repository, incoming, statusIsError, status, api.createFamily(serverUrl, token, familyName.value))
    busy.value = false
}
