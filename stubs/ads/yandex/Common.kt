// Stand-in for the Yandex Mobile Ads SDK (no registry here serves it): only what the app calls.
package com.yandex.mobile.ads.common

import android.content.Context

fun interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    /** Initialises at once; the stand-in has nothing to set up. */
    fun initialize(context: Context, listener: InitializationListener) {
        listener.onInitializationCompleted()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdRequestError(val code: Int, val description: String) {
    object Code {
        const val NO_FILL = 4
    }
}

class ImpressionData(val rawData: String)
