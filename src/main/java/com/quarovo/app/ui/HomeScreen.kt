package com.quarovo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quarovo.app.R
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.QuaroVo

/** Every pack in Db.all()'s attention order. */
@Composable
fun HomeScreen(db: Db, open: (Screen) -> Unit) {
    val packs = remember { db.all() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            TextButton(onClick = { open(Screen.Settings) }) { Text("Settings") }
        }
        Button(onClick = { open(Screen.Form(null)) }) { Text("Add pack") }
        if (packs.isEmpty()) Text("No lesson packs yet. Add one to start tracking.")
        for (p in packs) {
            Card(Modifier.fillMaxWidth().padding(top = 8.dp).clickable { open(Screen.Detail(p.id)) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(p.title(), style = MaterialTheme.typography.titleMedium)
                    if (p.subtitle().isNotBlank()) Text(p.subtitle())
                    Text("${p.remaining} of ${p.total} lessons left")
                    Text(Dates.expiryText(p.expiry))
                    if (p.state().isNotBlank()) Text(p.state(), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

private fun QuaroVo.state(): String = listOf(
    "Expired" to isExpired(), "Expiring soon" to isExpiringSoon(), "Low" to isLow(), "Finished" to isFinished()
).filter { it.second }.joinToString(" · ") { it.first }
