/*
 * Shows the routing-data settings screen, where the user sees the road-network tiles already on
 * the device and can check which packages cover the current area, confirm a download, import a
 * tile from a document or remove one. Screen state lives in remembered Compose state. Check,
 * import and delete work runs in coroutines launched from the screen's scope and writes back
 * through the shared state objects. Downloads go to RoutingDownloadService as a JSON extra. The
 * local tile list reloads off the main thread whenever the transfer or the revision counter
 * changes, but only while no transfer is active.
 */
package io.github.quatetix.maps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsToggle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

@Composable
internal fun RoutingDataSettings(model: MapsModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so every reload of the list reuses the same RoutingFiles instance.
    val files = remember { RoutingFiles(context) }
    var local by remember { mutableStateOf<List<File>>(emptyList()) }
    // Held as state objects too, for the functions that write them (importRoutingData,
    // deleteRoutingTileAndRefresh and checkRoutingPackages).
    val revision = remember { mutableIntStateOf(0) }
    // Reading the counter through a delegate makes it an effect key, so when a helper bumps it
    // from 0 to 1 the list below is read again.
    val refresh by revision
    val importState = remember { mutableStateOf(false) }
    var importing by importState
    val checkState = remember { mutableStateOf(false) }
    var checking by checkState
    val planState = remember { mutableStateOf(emptyList<RoutingPackage>()) }
    var plan by planState
    val messageState = remember { mutableStateOf<String?>(null) }
    var planMessage by messageState
    // Holds the tile waiting for delete confirmation; a non-null value shows the removal dialog.
    var removing by remember { mutableStateOf<File?>(null) }
    // Keeps the chosen packages while the permission prompt is open, because the launcher callback
    // receives only the grant result.
    var pendingPlan by remember { mutableStateOf<List<RoutingPackage>?>(null) }

    val transfer = model.routingTransfer

    LaunchedEffect(transfer, refresh) {
        // Skipped while a transfer is active, so the list is not read in the middle of a download;
        // it runs again once the transfer object changes.
        if (!model.routingTransfer.active) local = withContext(Dispatchers.IO) { listRoutingFiles(files) }
    }

    // The download starts once the notification prompt is answered, whatever the answer.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingPlan?.let { download(context, it) }
        pendingPlan = null
    }
    fun start(packages: List<RoutingPackage>) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions, or when
        // it is already granted, the download starts at once.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pendingPlan = packages
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else download(context, packages)
    }
    // The picker result is ignored while an import is already running, so two imports never
    // overlap. importRoutingData bumps the revision, reports text and clears the importing flag.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !importing) {
            // Set before the coroutine starts, so a second picker result that arrives while
            // checking is rejected by the guard above.
            importing = true
            planMessage = "Checking routing file…"
            scope.launch {
                importRoutingData(context, uri, files, revision, messageState, importState)
            }
        }
    }
    // Any one of these conditions disables the check, import and remove actions.
    val busy = model.guidance.active || importing || checking || transfer.active

    // Shown only for a non-empty plan. Confirm, cancel and dismissal all reset the plan to empty,
    // which closes the dialog. Confirm hands the captured packages to start.
    plan.takeIf { it.isNotEmpty() }?.let { packages ->
        AlertDialog(
            onDismissRequest = { plan = emptyList() },
            confirmButton = {
                TextButton(onClick = {
                    plan = emptyList()
                    start(packages)
                }) { routingDialogConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { plan = emptyList() }) { routingDialogDismissLabel() } },
            title = { routingDialogTitle() },
            text = {
                val size = packages.sumOf { it.bytes }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The size is the sum of the package byte counts; for example, packages of
                    // 40,000,000 and 60,000,000 bytes show byteText of 100,000,000 next to "2
                    // road-network tile(s)".
                    Text("${size.byteText()} · ${packages.size} road-network tile(s)")
                    Text(packages.joinToString("\n") { it.tile.name })
                    Text("BRouter downloads cover 5° × 5° areas, which can extend beyond the selected map. Keep 512 MB free. ${if (model.downloadWifi) "Wi-Fi only." else "Wi-Fi or mobile data."}", style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
    // Confirm clears removing first so the dialog closes, then sets importing to show the progress
    // bar and lock the actions. deleteRoutingTileAndRefresh receives importState and the revision,
    // so it can clear the flag and trigger a relist.
    removing?.let { file ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    importing = true
                    scope.launch { deleteRoutingTileAndRefresh(file, revision, messageState, importState) }
                }) { routingDialogConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { routingDialogDismissLabel() } },
            title = { Text("Remove ${file.name}?") },
            text = { routingRemoveNote() }
        )
    }

    SettingsGroup("Routing data") {
        Text("Routes without a connection", style = MaterialTheme.typography.titleLarge)
        Text("Download the road network as well as map tiles. BRouter calculates new routes, intermediate stops and off-route recalculations on this device. Place-name search remains online; saved places, coordinates and choosing on the map work offline.", style = MaterialTheme.typography.bodySmall)
        SettingsToggle("Use offline routing", model.offlineRouting, { model.offlineRouting(it) }, "One route with English instructions. Online services disabled also forces offline routing.", enabled = !model.guidance.active)
        Text("Choose a downloaded map above, or frame the area on the map before opening this screen. Check asks brouter.de only for the selected tiles' availability and size.", style = MaterialTheme.typography.bodySmall)
        // checking is set before the launch so busy locks the buttons right away, and clearing
        // planMessage removes any earlier result text.
        AuroraTextAction(label = { routingCheckLabel() }, enabled = !busy, modifier = Modifier.testTag("check-routing-area"), onClick = {
            checking = true
            planMessage = null
            // A package list opens the confirmation dialog; a failure becomes the message.
            scope.launch { checkRoutingPackages(model, planState, messageState, checkState) }
        })
        // The document picker offers octet-stream and any type, so files of any reported type can
        // be chosen.
        AuroraTextAction(label = { routingAddLabel() }, enabled = !busy, onClick = { picker.launch(arrayOf("application/octet-stream", "*/*")) })
        // One indeterminate bar serves both the check and the import; a running transfer has its
        // own determinate bar below.
        if (checking || importing) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (local.isEmpty()) Text("No routing tiles downloaded.", style = MaterialTheme.typography.bodySmall)
        local.forEach { file ->
            ListItem(
                headlineContent = { Text(file.name) },
                supportingContent = { Text("${file.length().byteText()} · ${routingTileNamed(file.name).label}") },
                trailingContent = { IconButton(onClick = { removing = file }, enabled = !busy) { Icon(Icons.Default.Delete, "Remove routing tile ${file.name}") } }
            )
        }
        if (transfer.active) {
            // A zero total gives 0 instead of dividing by zero. For example, 30 done of 120 gives
            // 0.25, and coerceIn caps the value at 1 if done ever exceeds total.
            val progress = if (transfer.total > 0) (transfer.done.toFloat() / transfer.total).coerceIn(0f, 1f) else 0f
            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            Text("${transfer.name} · ${transfer.done.byteText()} / ${transfer.total.byteText()}", style = MaterialTheme.typography.bodySmall)
            // Cancelling stops RoutingDownloadService directly; no screen state is changed here.
            AuroraTextAction(label = { routingCancelLabel() }, onClick = { context.stopService(Intent(context, RoutingDownloadService::class.java)) })
        }
        transfer.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Transfer messages and the screen's own check or import messages are shown as separate
        // lines.
        planMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text("© OpenStreetMap contributors · ODbL. BRouter 1.7.10 · MIT. Road coverage, access restrictions and travel estimates depend on the downloaded snapshot. Download adjacent areas when your route may leave the selected region.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Serializes each package as an object with name, bytes and validator, with a null validator sent
 * as an empty string. The whole array travels as one string in the "packages" extra, and the
 * service is started as a foreground service.
 */
private fun download(context: Context, packages: List<RoutingPackage>) {
    val array = JSONArray()
    packages.forEach {
        array.put(JSONObject().put("name", it.tile.name).put("bytes", it.bytes).put("validator", it.validator.orEmpty()))
    }
    context.startForegroundService(Intent(context, RoutingDownloadService::class.java).putExtra("packages", array.toString()))
}

@Composable
internal fun routingDialogTitle() = Text("Download routing data?")

/**
 * Both dialogs above use this confirm label and the cancel label below.
 */
@Composable
internal fun routingDialogConfirmLabel() = Text("Confirm")

@Composable
internal fun routingDialogDismissLabel() = Text("Cancel")

@Composable
internal fun routingRemoveNote() = Text("Offline routes through this area need the tile again. Map packs and saved places stay.")

@Composable
internal fun routingCheckLabel() = Text("Check routing data for this area")

@Composable
internal fun routingAddLabel() = Text("Import .rd5 file")

@Composable
internal fun routingCancelLabel() = Text("Cancel download")
