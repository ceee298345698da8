package app.flora

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.flora.platform.FloraAndroid
import org.junit.rules.ExternalResource

/** Sets up what the app's start-up relies on (no manifest merging runs WorkManager's own start-up here). */
class AppEnvironmentRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        FloraAndroid.init(context)
    }
}
