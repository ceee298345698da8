package app.flora.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.flora.data.FloraRepository
import app.flora.platform.FloraAndroid
import app.flora.ui.FloraApp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Starts the app: the platform, one repository, and what follows its data. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FloraAndroid.init(this)
        // The daily digest can't post without it (Android 13+); it is asked at start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        val repository = FloraRepository()
        lifecycleScope.launch {
            repository.data.collect { TodayWidgetProvider.updateAll(this@MainActivity) }
        }
        lifecycleScope.launch {
            repository.data.map { it.settings }.distinctUntilChanged().collect { scheduleDigest(this@MainActivity, it) }
        }
        lifecycleScope.launch {
            repository.data.map { it.settings.serverToken }.distinctUntilChanged().collect { SyncWorker.schedule(this@MainActivity, it) }
        }
        setContent { FloraApp(repository) }
    }
}
