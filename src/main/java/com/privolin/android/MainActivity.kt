package com.privolin.android

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.privolin.android.settings.AppLanguagePrefs
import com.privolin.android.widget.WidgetCameraTrigger
import java.util.Locale

/**
 * The launcher activity: hosts the app's Compose content in the chosen app language and turns the
 * widget's camera tap ("open_camera") into a photo capture request for the Meals screen.
 */
class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        val code = AppLanguagePrefs.get(newBase)
        Locale.setDefault(Locale(code))
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(code))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWidgetIntent(intent)
        setContent(content = MainActivityContent.themedContent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleWidgetIntent(intent)
    }

    private fun handleWidgetIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_camera", false) == true) {
            // Consumed here so a recreate (language switch, rotation) doesn't ask again.
            intent.removeExtra("open_camera")
            WidgetCameraTrigger.request()
        }
    }
}
