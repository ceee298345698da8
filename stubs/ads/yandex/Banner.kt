// Stand-in for the Yandex Mobile Ads SDK (no registry here serves it): only what the app calls.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdSize private constructor(val widthDp: Int) {
    companion object {
        fun stickySize(context: Context, widthDp: Int): BannerAdSize = BannerAdSize(widthDp)
    }
}

/** An empty banner view: every load reports no fill, so the app's own fallback runs. */
class BannerAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    private var size: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null

    fun setAdSize(adSize: BannerAdSize) {
        size = adSize
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        listener?.onAdFailedToLoad(AdRequestError(AdRequestError.Code.NO_FILL, "No fill"))
    }

    fun destroy() {
        listener = null
    }
}
