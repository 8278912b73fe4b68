package com.quarovo.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.quarovo.app.data.Rules

/** Whether reminders can be shown, and the rules that drive them. */
@Composable
fun SettingsScreen() {
    val manager = NotificationManagerCompat.from(LocalContext.current)
    var enabled by remember { mutableStateOf(manager.areNotificationsEnabled()) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        enabled = manager.areNotificationsEnabled()
    }
    Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Text("Reminders", style = MaterialTheme.typography.headlineMedium)
        Text(if (enabled) "Notifications are on" else "Notifications are off")
        if (!enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Button(onClick = { ask.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Allow notifications") }
        }
        Text(
            "Every day at 09:00 one notification lists the packs that need attention: " +
                "${Rules.LOW_LESSONS} or fewer lessons left, expired, or expiring within a week. " +
                "At 09:00 ${Rules.EXPIRY_WINDOW_DAYS} days before a pack expires, a reminder tells you to use its lessons."
        )
    }
}
