package app.flora.android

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
