// Stand-in for Google Mobile Ads' initialisation types: only what MobileAds.initialize hands on.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
