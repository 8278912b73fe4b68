package com.quarovo.app.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quarovo.app.data.Dates
import com.quarovo.app.data.Db
import com.quarovo.app.data.QuaroVo
import com.quarovo.app.notify.ReminderScheduler
import java.util.Calendar

/** Adds a pack (packId null) or edits a stored one. */
@Composable
fun FormScreen(db: Db, packId: Long?, back: () -> Unit) {
    val context = LocalContext.current
    val old = remember { packId?.let { db.get(it) } }
    var course by remember { mutableStateOf(old?.course ?: "") }
    var provider by remember { mutableStateOf(old?.provider ?: "") }
    var child by remember { mutableStateOf(old?.child ?: "") }
    var total by remember { mutableStateOf(old?.total?.toString() ?: "") }
    var expiry by remember { mutableStateOf(old?.expiry) }
    var tried by remember { mutableStateOf(false) }
    val lessons = total.trim().toIntOrNull()?.takeIf { it >= 1 }
    val named = course.isNotBlank() || provider.isNotBlank()

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(4.dp)) {
        Text(if (old == null) "New pack" else "Edit pack", style = MaterialTheme.typography.headlineMedium)
        Field("Course", course) { course = it }
        Field("Provider", provider) { provider = it }
        if (tried && !named) FieldError("Enter a course or a provider")
        Field("Child", child) { child = it }
        Field("Total lessons", total, KeyboardType.Number) { total = it }
        if (tried && lessons == null) FieldError("Enter a whole number of lessons, 1 or more")
        OutlinedButton(onClick = {
            val c = Calendar.getInstance().apply { timeInMillis = expiry ?: Dates.todayStart() }
            DatePickerDialog(context, { _, year, month0, day -> expiry = Dates.dateStart(year, month0, day) },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }) { Text(expiry?.let { "Expires ${Dates.format(it)}" } ?: "Pick expiry date") }
        if (tried && expiry == null) FieldError("Pick an expiry date")
        Button(onClick = {
            tried = true
            val day = expiry
            if (!named || lessons == null || day == null) return@Button
            val fields = QuaroVo(provider = provider.trim(), course = course.trim(), child = child.trim(), total = lessons, expiry = day)
            if (old == null) db.insert(fields)
            else db.update(fields.copy(id = old.id, used = old.used, createdAt = old.createdAt))
            ReminderScheduler.rescheduleAll(context)
            back()
        }) { Text("Save") }
    }
}

@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = type))

@Composable
private fun FieldError(text: String) = Text(text, color = MaterialTheme.colorScheme.error)
