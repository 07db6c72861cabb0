/*
 * Hosts the Compose app and passes it any deep link from the launching intent or a new intent; the
 * link stays in observable state until the app reports it consumed, which clears it.
 */
package com.example.hanakori

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.hanakori.ui.theme.HanakoriTheme

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so a new value recomposes HanakoriApp with it; null means no link
     * is pending.
     */
    private var pendingDeepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingDeepLink = intent?.dataString
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(
                Color.rgb(3, 8, 20)
            )
        )
        setContent {
            HanakoriTheme {
                HanakoriApp(
                    pendingDeepLink = pendingDeepLink,
                    onDeepLinkConsumed = {
                        pendingDeepLink = null
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent keeps later reads of intent in step with the latest link.
        setIntent(intent)
        pendingDeepLink = intent.dataString
    }
}
