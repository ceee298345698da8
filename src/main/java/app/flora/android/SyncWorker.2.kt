package app.flora.android

import app.flora.data.FloraRepository
import app.flora.sync.FamilyPushResult
import app.flora.sync.FamilyResult
import app.flora.sync.SyncApi
import app.flora.sync.mergeFamilyState

/**
 * Pushes local state to the server and applies remote state locally. Returns true on success.
 * Without local family state, the remote family is fetched instead; on a push conflict the
 * states are merged and pushed again with force.
 */
private suspend fun syncFamily(
    api: SyncApi,
    serverUrl: String,
    token: String,
    repository: FloraRepository,
): Boolean {
    val local = repository.data.value.family
    // With no local family there is nothing to push, so the server's family (possibly none) is
    // adopted as is.
    if (local == null) {
        return when (val result = api.fetchFamily(serverUrl, token)) {
            is FamilyResult.Success -> {
                repository.applyFamily(result.response.family)
                true
            }
            is FamilyResult.Failure -> false
        }
    }

    return when (val push = api.pushFamilyState(serverUrl, token, local.revision, local.state)) {
        is FamilyPushResult.Success -> {
            repository.markFamilySynced(push.revision, push.updatedAt)
            true
        }
        is FamilyPushResult.Failure -> false
        is FamilyPushResult.Conflict -> {
            val remote = push.response.family
            // The server reports no family, so the local one is dropped and the sync still counts
            // as success.
            if (remote == null) {
                repository.applyFamily(null)
                true
            } else {
                // Name, members, invites and revision come from the server and only the state is
                // merged, so the forced push is based on the server's revision.
                val mergedLocal = local.copy(
                    name = remote.name,
                    ownerUserId = remote.ownerUserId,
                    members = remote.members,
                    invites = remote.invites,
                    revision = remote.revision,
                    updatedAt = remote.updatedAt,
                    state = mergeFamilyState(local.state, remote.state),
                )
                // The merge is stored before the forced push, so it stays local even if that push
                // fails.
                repository.applyFamily(mergedLocal)
                // This is the only retry: a second conflict or failure returns false.
                when (val forced = api.pushFamilyState(serverUrl, token, mergedLocal.revision, mergedLocal.state, force = true)) {
                    is FamilyPushResult.Success -> {
                        repository.markFamilySynced(forced.revision, forced.updatedAt)
                        true
                    }
                    else -> false
                }
            }
        }
    }
}
