/*
 * Fills one banner slot with an ad from the Yandex network first, then AdMob, and finally a house
 * ad that opens the catalog. AdBanner keeps two states, the chosen network and whether a banner
 * has loaded, and the network value picks which child is composed. Each network banner builds its
 * view once, starts a load with an 8-second timeout, and reports back through onLoaded or
 * onFailed. When a child fails, the parent moves on to the next network, and the child leaves
 * composition, which destroys its view. Until a network banner reports a load, LoadingAd is drawn
 * over the slot.
 */
package app.flora.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdRequest as AdRequestGms
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdBanner(
    modifier: Modifier,
    onOpenCatalog: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at LOADING so the slot stays empty until the startup effect has picked a network.
    var network by remember { mutableStateOf(AdNetwork.LOADING) }
    // Shared by both network banners: set true on load, and reset on failure so the next network
    // starts with the overlay shown.
    var loaded by remember { mutableStateOf(false) }

    // Сначала Яндекс (основная сеть), затем AdMob-запас, затем «дом».
    LaunchedEffect(Unit) {
        AdInitializer.start(context)
        // Runs once while AdBanner stays in composition, because the effect key is Unit.
        network = if (AdInitializer.awaitYandex()) {
            AdNetwork.YANDEX
        } else {
            // Яндекс не дал рекламы — пробуем Google, потом дом.
            network = AdNetwork.HOUSE
            if (AdInitializer.awaitAdMob()) AdNetwork.ADMOB else AdNetwork.HOUSE
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .heightIn(min = 56.dp),
    ) {
        when (network) {
            AdNetwork.LOADING -> Unit // пустое место, пока не выяснили сеть
            AdNetwork.YANDEX -> YandexBanner(
                modifier = Modifier.fillMaxWidth(),
                onLoaded = { loaded = true },
                onFailed = {
                    loaded = false
                    // Яндекс не показал — упасть на AdMob или дом.
                    network = AdNetwork.HOUSE
                    scope.launch {
                        // Switches to AdMob only if the slot is still on HOUSE, so a network
                        // chosen meanwhile is not overwritten.
                        if (AdInitializer.awaitAdMob() && network == AdNetwork.HOUSE) {
                            network = AdNetwork.ADMOB
                        }
                    }
                },
            )
            // A failure here ends the chain at the house ad; no later code moves it back to a
            // network banner.
            AdNetwork.ADMOB -> AdMobBanner(
                modifier = Modifier.fillMaxWidth(),
                onLoaded = { loaded = true },
                onFailed = {
                    loaded = false
                    network = AdNetwork.HOUSE
                },
            )
            AdNetwork.HOUSE -> HouseAd(onOpenCatalog = onOpenCatalog)
        }
        // The overlay also covers LOADING and any network banner that has not reported yet;
        // matchParentSize lays it over the banner without changing the Box size.
        if (!loaded && network != AdNetwork.HOUSE) {
            LoadingAd(modifier = Modifier.matchParentSize())
        }
    }
}

/**
 * Shows a Yandex banner sized to the screen width and turns either a load error or 8 seconds of
 * silence into onFailed.
 */
@Composable
private fun YandexBanner(
    modifier: Modifier,
    onLoaded: () -> Unit,
    onFailed: () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Narrow screens still request a 320 dp banner: a 300 dp screen gives widthDp = 320.
    val widthDp = configuration.screenWidthDp.coerceAtLeast(320)

    // Пришёл ли ответ сети (загрузка или ошибка) — нужно для таймаута.
    var settled by remember { mutableStateOf(false) }

    // Keyed on width, so a width change builds a new view; the DisposableEffect and LaunchedEffect
    // below are keyed on that view, so the old view is destroyed and the new one loads.
    val adView = remember(widthDp) {
        BannerAdView(context).apply {
            adUnitId = AdConfig.yandexBannerId(context)
            // Размер баннера подстраивается под ширину экрана.
            setAdSize(BannerAdSize.stickySize(context, widthDp))
            setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    settled = true
                    onLoaded()
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    settled = true
                    onFailed()
                }
                override fun onAdClicked() = Unit
                override fun onLeftApplication() = Unit
                override fun onReturnedToApplication() = Unit
                override fun onImpression(impressionData: ImpressionData?) = Unit
            })
        }
    }

    // If the banner leaves composition before 8 seconds pass, the coroutine is cancelled during
    // delay, so onFailed is not called from here.
    LaunchedEffect(adView) {
        adView.loadAd(AdRequest.Builder().build())
        // Если за 8 сек ни загрузки, ни ошибки — считаем, что заполнения нет.
        delay(8_000)
        if (!settled) onFailed()
    }

    DisposableEffect(adView) {
        onDispose { adView.destroy() }
    }

    // The factory returns the remembered view, so recomposition doesn't create a second banner;
    // keyed by the view, so a new width's view replaces the destroyed one.
    key(adView) { AndroidView(factory = { adView }, modifier = modifier) }
}

@Composable
private fun AdMobBanner(
    modifier: Modifier,
    onLoaded: () -> Unit,
    onFailed: () -> Unit,
) {
    val context = LocalContext.current
    var settled by remember { mutableStateOf(false) }

    // Has no key, so one AdView with the fixed AdSize.BANNER lives for as long as this composable
    // stays in composition.
    val adView = remember {
        AdView(context).apply {
            adUnitId = AdConfig.admobBannerId(context)
            setAdSize(AdSize.BANNER)
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    settled = true
                    onLoaded()
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    settled = true
                    onFailed()
                }
            }
        }
    }

    // Uses the same 8-second rule as the Yandex banner: a late or missing response counts as a
    // failure.
    LaunchedEffect(adView) {
        adView.loadAd(AdRequestGms.Builder().build())
        delay(8_000)
        if (!settled) onFailed()
    }

    DisposableEffect(adView) {
        onDispose { adView.destroy() }
    }

    AndroidView(factory = { adView }, modifier = modifier)
}

/**
 * Shows a small "РЕКЛАМА" label above a 96 dp progress bar with no progress value, centred in
 * whatever space the caller gives it.
 */
@Composable
private fun LoadingAd(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "РЕКЛАМА",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(4.dp))
            LinearProgressIndicator(
                modifier = Modifier.width(96.dp),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
    }
}
