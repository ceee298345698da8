package app.flora.ui.components

import android.content.Context

import com.yandex.mobile.ads.common.MobileAds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Инициализация рекламных SDK. Инициализация SDK происходит один раз за процесс;
 * готовность каждого SDK публикуется через [CompletableDeferred].
 *
 * Повторный вызов [start] ничего не делает.
 */
internal object AdInitializer {
    private val yandexReady = CompletableDeferred<Boolean>()
    private val admobReady = CompletableDeferred<Boolean>()

    private var started = false

    fun start(context: Context) {
        synchronized(this) {
            // Checked and set under the lock, so concurrent or repeated calls initialize each SDK
            // once.
            if (started) return
            started = true
            val appContext = context.applicationContext

            runCatching {
                // Success comes only from the callback; if it never fires, the await functions
                // time out to false.
                MobileAds.initialize(appContext) {
                    yandexReady.complete(true)
                }
            }.onFailure {
                // A synchronous throw marks the SDK not ready; complete() ignores any value set
                // afterwards.
                yandexReady.complete(false)
            }

            runCatching {
                com.google.android.gms.ads.MobileAds.initialize(appContext) {
                    admobReady.complete(true)
                }
            }.onFailure {
                admobReady.complete(false)
            }
        }
    }

    /** Ждёт инициализации Яндекс SDK не дольше 4 с. */
    suspend fun awaitYandex(): Boolean =
        withTimeoutOrNull(4_000) { yandexReady.await() } ?: false

    /** Ждёт инициализации AdMob SDK не дольше 15 с. */
    suspend fun awaitAdMob(): Boolean =
        withTimeoutOrNull(15_000) { admobReady.await() } ?: false
}
