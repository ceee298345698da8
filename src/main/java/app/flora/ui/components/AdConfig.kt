/*
 * Resolves the Yandex and AdMob banner IDs from the app's manifest meta-data, falling back to a
 * built-in demo ID when the key is absent, blank or unreadable.
 */
package app.flora.ui.components

import android.content.Context
import android.content.pm.PackageManager

/**
 * Идентификаторы рекламных блоков из meta-data манифеста.
 * При отсутствии — демо-идентификаторы.
 */
object AdConfig {

    fun yandexBannerId(context: Context): String =
        metadata(context, "app.flora.ads.YANDEX_BANNER_ID") ?: YANDEX_DEMO

    fun admobBannerId(context: Context): String =
        metadata(context, "app.flora.ads.ADMOB_BANNER_ID") ?: ADMOB_DEMO

    /**
     * Any exception thrown during the package manager lookup becomes null, which selects the demo
     * ID.
     */
    private fun metadata(context: Context, key: String): String? =
        runCatching {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // A blank value counts as missing, so an empty manifest entry also falls back to the
            // demo.
            info.metaData?.getString(key)?.takeIf { it.isNotBlank() }
        }.getOrNull()

    private const val YANDEX_DEMO = "demo-banner-yandex"
    private const val ADMOB_DEMO = "ca-app-pub-3940256099942544/6300978111"
}
