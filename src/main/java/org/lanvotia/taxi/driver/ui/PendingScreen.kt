/*
 * Shows a driver whose application is awaiting review or was rejected, together with the status of
 * each uploaded document. The title and reason come from the view model's driver. The documents
 * are fetched straight from Repo.api into a local state, once on entry and again on each refresh.
 * The refresh button first asks the view model to reload the driver, then reloads the documents.
 * While both run, the button stays disabled.
 */
package org.lanvotia.taxi.driver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lanvotia.taxi.driver.data.DocumentsResp
import org.lanvotia.taxi.driver.data.Repo
import org.lanvotia.taxi.driver.ui.theme.brand

/**
 * Заявка на проверке: статус водителя, причина отказа и документы с их статусами.
 */
@Composable
fun PendingScreen(vm: DriverViewModel) {
    val st by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    var docs by remember { mutableStateOf<DocumentsResp?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Any failure, including an HTTP error, sets docs to null. A failed refresh therefore replaces
    // a list already shown with the "not loaded" text.
    suspend fun reload() { docs = runCatching { Repo.api.documents() }.getOrNull() }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    // Only "rejected" counts; any other status, or a null driver, shows the under-review text.
    val rejected = st.driver?.status == "rejected"

    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text(
            if (rejected) "Заявка отклонена" else "Заявка на проверке",
            style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (rejected) st.driver?.rejectReason ?: "Причина не указана"
            else "Администратор проверит документы — обычно в течение пары часов.",
            color = if (rejected) Danger else MaterialTheme.colorScheme.outline,
        )
        Spacer(Modifier.height(16.dp))
        SectionTitle("Документы")
        // The fallback appears only when docs or its list is null. An empty list shows nothing,
        // because forEach returns Unit.
        docs?.documents?.forEach { d ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(14.dp)) {
                    Row {
                        Text(docName(d.kind), Modifier.weight(1f), fontWeight = FontWeight.Medium)
                        // A status other than "approved" or "rejected" reads as under review, in
                        // the warning colour.
                        Text(
                            when (d.status) { "approved" -> "принят"; "rejected" -> "отклонён"; else -> "на проверке" },
                            color = when (d.status) { "approved" -> brand; "rejected" -> Danger; else -> Warn },
                        )
                    }
                    d.note?.let { Text(it, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall) }
                }
            }
        } ?: Text("Документы не загрузились", color = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.height(20.dp))
        // Once the server approves the driver, refreshMe opens HOME.
        Button(
            onClick = { busy = true; scope.launch { vm.refreshMe(); reload(); busy = false } },
            enabled = !busy, modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text("Обновить статус") }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth().height(50.dp)) { LogoutLabel() }
    }
}

/**
 * Unknown kinds are shown by their raw value.
 */
private fun docName(kind: String) = when (kind) {
    "license" -> "Водительское удостоверение"
    "vehicle" -> "Техпаспорт машины"
    else -> kind
}
