package com.fenvivo.residencial

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FenvivoTheme {
                // Passes the application context, which outlives this activity across recreation.
                AppRoot(applicationContext)
            }
        }
    }
}
