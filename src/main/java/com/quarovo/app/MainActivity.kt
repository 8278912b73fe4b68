package com.quarovo.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quarovo.app.data.Db
import com.quarovo.app.notify.ReminderScheduler
import com.quarovo.app.ui.DetailScreen
import com.quarovo.app.ui.FormScreen
import com.quarovo.app.ui.HomeScreen
import com.quarovo.app.ui.QuaroVoTheme
import com.quarovo.app.ui.Screen
import com.quarovo.app.ui.SettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderScheduler.rescheduleAll(this)
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        val db = Db(this)
        setContent {
            // Each screen is pushed onto the stack by the screen that opens it, so back returns there.
            val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
            val open: (Screen) -> Unit = { stack += it }
            val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
            BackHandler(stack.size > 1, back)
            QuaroVoTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    when (val s = stack.last()) {
                        Screen.Home -> HomeScreen(db, open)
                        is Screen.Detail -> DetailScreen(db, s.packId, open, back)
                        is Screen.Form -> FormScreen(db, s.packId, back)
                        Screen.Settings -> SettingsScreen()
                    }
                }
            }
        }
    }
}
