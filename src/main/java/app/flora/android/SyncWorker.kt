package app.flora.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.flora.data.FloraRepository
import app.flora.platform.FloraAndroid
import app.flora.platform.defaultServerUrl
import app.flora.sync.FamilyPushResult
import app.flora.sync.FamilyResult
import app.flora.sync.PushResult
import app.flora.sync.SyncApi
import app.flora.sync.downloadMissingPhotos
import app.flora.sync.mergeFamilyState
import app.flora.sync.uploadLocalPhotos
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

/**
 * Фоновая синхронизация для WorkManager: выгружает локальные фото, пушит данные на сервер,
 * при конфликте сливает чужую версию и пушит заново, затем синхронизирует семью и докачивает
 * недостающие фото. Клиент SyncApi создаётся на проход и закрывается после него. При сбое
 * Worker не падает, а просит повтор.
 */
public class SyncWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result {
        FloraAndroid.init(applicationContext)
        val repo = FloraRepository()
        val settings = repo.data.value.settings
        if (settings.serverToken.isBlank()) return Result.success() // сервер не настроен — тихо, не ретраить
        val serverUrl = settings.serverUrl.ifBlank { defaultServerUrl() }
        val api = SyncApi()
        return try {
            val photoUpload = runBlocking { uploadLocalPhotos(api, serverUrl, settings.serverToken, repo.data.value) }
            if (photoUpload.hasProblems) return Result.retry() // упавшие фото догоним в следующий проход
            when (val push = runBlocking {
                api.push(serverUrl, settings.serverToken, settings.serverRevision, repo.exportForSync())
            }) {
                is PushResult.Success -> {
                    repo.markSynced(push.revision)
                    // A family sync failure asks for a retry even though the push already
                    // succeeded and its revision was recorded.
                    if (!runBlocking { syncFamily(api, serverUrl, settings.serverToken, repo) }) return Result.retry()
                    // The download result is not checked; the pass succeeds whatever it returns.
                    runBlocking { downloadMissingPhotos(api, serverUrl, settings.serverToken, repo.data.value) }
                    Result.success()
                }
                is PushResult.Conflict -> {
                    // на сервере чужая версия — сливаем и принудительно пушим merge с её ревизией; при сбое — ретрай
                    val forced = runCatching {
                        repo.mergeRemoteState(push.state.data, push.state.revision)
                        // The push is based on the conflict's revision, not
                        // settings.serverRevision, which was read before the merge.
                        runBlocking { api.push(serverUrl, settings.serverToken, push.state.revision, repo.exportForSync(), force = true) }
                    }.getOrNull()
                    // runCatching turns any exception from the merge or forced push into null, so
                    // that case, a second conflict and a failure all end in retry.
                    if (forced is PushResult.Success) {
                        repo.markSynced(forced.revision)
                        if (!runBlocking { syncFamily(api, serverUrl, settings.serverToken, repo) }) return Result.retry()
                        runBlocking { downloadMissingPhotos(api, serverUrl, settings.serverToken, repo.data.value) }
                        Result.success()
                    } else Result.retry()
                }
                is PushResult.Failure -> Result.retry()
            }
        } finally {
            // Runs on every exit path, including the early retry returns inside the try.
            api.close()
        }
    }

    companion object {
        private const val WORK_NAME = "flora-sync"

        /** Background sync every few hours while a server token is set; none without one. */
        fun schedule(context: Context, token: String) {
            val work = WorkManager.getInstance(context)
            if (token.isBlank()) {
                work.cancelUniqueWork(WORK_NAME)
                return
            }
            val request = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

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
