package app.flora.platform

import android.content.Context

/**
 * Holds the application context that the platform functions (storage, photos, notifications)
 * need. Set once by whoever starts first: the activity, the worker or the widget.
 */
object FloraAndroid {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun requireContext(): Context = checkNotNull(appContext) { "FloraAndroid.init was not called" }
}
