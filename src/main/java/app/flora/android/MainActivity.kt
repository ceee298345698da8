package app.flora.android

import android.os.Bundle
import androidx.activity.ComponentActivity

/** Starts the app: sets up the platform and shows the app composable. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
