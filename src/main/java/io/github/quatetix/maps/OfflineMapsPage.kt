/*
 * Lets the user search a local region catalogue, check a remote map package's size and
 * availability, confirm and start its download, and manage downloaded or imported offline packs.
 * Pressing Check stores the region as candidate, clears the earlier result and runs probePackage
 * on the IO dispatcher. The result fills the confirmation dialog only if that region is still the
 * candidate. On Android 13 and later, a download may first wait for a notification permission
 * request, with its region and package held in pendingStart until the launcher's callback. All
 * other state and actions come from MapsModel.
 */
package io.github.quatetix.maps

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Blocking HEAD request that returns the package's byte size and a cache validator. It throws
 * IllegalArgumentException for a URL that fails the check, a non-200 status or an out-of-range
 * size, and I/O errors pass through unchanged. The caller runs it on Dispatchers.IO.
 */
fun probePackage(region: OfflineRegion): PackageInfo {
    val uri = URI(region.url)
    // Only plain HTTPS URLs on the Geofabrik download host are probed.
    require(
        uri.scheme == "https" && uri.host == "download.geofabrik.de" &&
            uri.rawQuery == null && uri.rawUserInfo == null && uri.fragment == null,
    )
    // The cast holds because the scheme was just checked to be https, and HTTPS connections are
    // HttpURLConnection subclasses.
    val connection = uri.toURL().openConnection() as HttpURLConnection
    // With redirects off, a redirect status such as 302 is never followed and so fails the 200
    // check below. Connecting and reading each time out after 15 seconds.
    connection.requestMethod = "HEAD"; connection.instanceFollowRedirects = false; connection.connectTimeout = 15_000; connection.readTimeout = 15_000
    connection.setRequestProperty("User-Agent", "AuroraMaps/0.4.0 (https://maps-project.example)")
    // Asks for an uncompressed response so that Content-Length gives the package's own byte count
    // rather than a compressed length.
    connection.setRequestProperty("Accept-Encoding", "identity")
    try {
        // Reading responseCode is what actually sends the request.
        if (connection.responseCode != 200) throw IllegalArgumentException("This country package is not available. Try a smaller region or import a Shortbread MBTiles map.")
        val size = connection.contentLengthLong
        // The accepted range is 512 bytes up to OfflineStore.MAX_PACK_BYTES (8 GiB). A missing
        // Content-Length reads as -1 and is rejected here too.
        if (size !in 512L..OfflineStore.MAX_PACK_BYTES) throw IllegalArgumentException("This package is too large. Choose a smaller region (up to 8 GB).")
        // Prefer a strong ETag, otherwise fall back to Last-Modified.
        val validator = connection.getHeaderField("ETag")?.takeUnless { it.startsWith("W/") } ?: connection.getHeaderField("Last-Modified")
        // The validator is null when the server sends neither a strong ETag nor Last-Modified.
        return PackageInfo(size, validator)
    } finally { connection.disconnect() }
}

/**
 * Page state is local: candidate and delete drive the two dialogs, and info and probeError hold
 * the outcome of the latest check.
 */
@Composable
fun OfflineMapsPage(model: MapsModel, back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var candidate by remember { mutableStateOf<OfflineRegion?>(null) }
    var info by remember { mutableStateOf<PackageInfo?>(null) }
    var probeError by remember { mutableStateOf<String?>(null) }
    var delete by remember { mutableStateOf<OfflinePack?>(null) }
    var pendingStart by remember { mutableStateOf<Pair<OfflineRegion, PackageInfo>?>(null) }
    // The callback ignores whether the permission was granted, so a parked download starts either
    // way, and pendingStart is cleared afterwards.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingStart?.let { (region, pkg) -> model.download(region, pkg) }; pendingStart = null
    }
    // A cancelled picker delivers null, so nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { it?.let(model::importMap) }
    fun startDownload(region: OfflineRegion, pkg: PackageInfo) {
        // Below API 33, or when notifications are already allowed, the download starts at once.
        // Otherwise the pair waits in pendingStart for the permission result.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { pendingStart = region to pkg; notifications.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
        else model.download(region, pkg)
    }
    // The dialog shows while candidate is set. Its body shows the error if there is one, a spinner
    // while info is still null, and the package summary otherwise. Download stays disabled until
    // info is known and while another transfer is active.
    candidate?.let { region ->
        AlertDialog(onDismissRequest = { candidate = null }, title = { Text(region.name) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Copying into locals lets the null checks smart-cast values that come from
                // delegated state.
                val pkg = info; val error = probeError
                if (error != null) Text(error)
                else if (pkg == null) Row { CircularProgressIndicator(Modifier.size(22.dp)); Spacer(Modifier.width(12.dp)); Text("Checking size and availability…") }
                else { Text("${pkg.bytes.byteText()} · complete country/region map package"); Text("Downloaded from Geofabrik. Keep at least 512 MB free after the download. Offline map packages contain tiles and labels. Download Routing data below as well to calculate routes offline.", style = MaterialTheme.typography.bodySmall); Text(if (model.downloadWifi) "Wi-Fi only" else "Wi-Fi or mobile data", fontWeight = FontWeight.Bold) }
            } }, confirmButton = { TextButton(enabled = info != null && !model.transfer.active, onClick = { info?.let { startDownload(region, it); candidate = null } }) { Text("Download") } },
            dismissButton = { TextButton(onClick = { candidate = null }) { Text("Cancel") } })
    }
    // Removal only happens through this confirmation. Dismissing it or pressing Cancel clears
    // delete and leaves the pack untouched.
    delete?.let { pack -> AlertDialog(onDismissRequest = { delete = null },
        title = { Text("Remove ${pack.name}?") }, text = { Text("Remove this downloaded map (${pack.bytes.byteText()}) from this device. Your saved places and other maps stay intact.") },
        confirmButton = { TextButton(onClick = { model.removePack(pack); delete = null }) { Text("Remove") } },
        dismissButton = { TextButton(onClick = { delete = null }) { Text("Cancel") } }) }

    SettingsPage("Aurora Maps", back) {
        SettingsGroup("Offline maps") {
            Text("Take your maps with you", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Country and regional packages from Geofabrik are stored on this device. They include map tiles and labels. Download the separate road network under Routing data below for offline route calculation and rerouting.", style = MaterialTheme.typography.bodySmall)
            SettingsToggle("Download over Wi-Fi only", model.downloadWifi, model::downloadWifi, description = "Turn off to allow mobile data. Country maps can be large.")
        }
        // The group stays visible after a transfer stops as long as a message remains, for example
        // after a pause.
        if (model.transfer.active || model.transfer.message != null) SettingsGroup("Download") {
            Text(model.transfer.name?.takeIf { it.isNotBlank() } ?: "Offline map", fontWeight = FontWeight.Bold)
            // Progress is done divided by total, clamped to 0..1. For example, 512 MB of 2 GB
            // gives 0.25. The lambda checks total again because it is read later, at draw time.
            if (model.transfer.total > 0) { LinearProgressIndicator({ if (model.transfer.total > 0) (model.transfer.done.toFloat() / model.transfer.total).coerceIn(0f, 1f) else 0f }, Modifier.fillMaxWidth()); Text("${model.transfer.done.byteText()} / ${model.transfer.total.byteText()}") }
            model.transfer.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (model.transfer.active) TextButton(onClick = model::pauseDownload) { Text("Pause") }
        }
        SettingsGroup("Downloaded maps") {
            if (model.packs.isEmpty()) Text("No countries downloaded yet. Check a package below or import an existing Shortbread MBTiles map.", style = MaterialTheme.typography.bodySmall)
            // The radio button marks the pack whose id matches the pack in use. Selecting another
            // row switches to it.
            model.packs.forEach { pack -> ListItem(
                trailingContent = { IconButton(onClick = { delete = pack }) { Icon(Icons.Default.Delete, "Remove ${pack.name}") } },
                headlineContent = { Text(pack.name, fontWeight = FontWeight.Medium) },
                supportingContent = { Text("${pack.bytes.byteText()} · zoom 0–${pack.maxZoom}") },
                leadingContent = { RadioButton(selected = model.offlinePack?.id == pack.id, onClick = { model.usePack(pack) }) },
            ) }
            // Passing null to usePack goes back to the default map source.
            if (model.offlinePack != null) TextButton(onClick = { model.usePack(null) }) { Text("Use default") }
            TextButton(onClick = { picker.launch(arrayOf("application/octet-stream","application/vnd.sqlite3","application/x-sqlite3","*/*")) }, enabled = !model.importing) { Text("Import MBTiles") }
            if (model.importing) LinearProgressIndicator(Modifier.fillMaxWidth())
            model.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        RoutingDataSettings(model)
        SettingsGroup("Countries and regions") {
            Text("The catalogue is local. Choose Check to ask Geofabrik for size and availability; some large countries are available only as smaller regions.", style = MaterialTheme.typography.bodySmall)
            // Input is cut to 120 characters.
            OutlinedTextField(query, { query = it.take(120) }, modifier = Modifier.fillMaxWidth().testTag("offline-country-search"), label = { Text("Search countries") }, placeholder = { Text("Country or region") }, singleLine = true)
            // A blank query gives an empty list. Otherwise the list holds the first 40 regions
            // whose name or parent contains the query, ignoring case.
            val list = model.regions.filter { query.isNotBlank() && (it.name.contains(query, true) || it.parent.contains(query, true)) }.take(40)
            if (query.isBlank()) Text("Search for a country or region to see available catalogue entries.", style = MaterialTheme.typography.bodySmall) else if (list.isEmpty()) Text("No matching region. Try its English name, or import a Shortbread map file.", style = MaterialTheme.typography.bodySmall)
            // Rows use the region id as their key. Check reopens the dialog with a fresh state.
            // When the probe finishes, its result is kept only if candidate is still this region,
            // so a closed dialog or a newer check discards it.
            LazyColumn(Modifier.heightIn(max = 330.dp)) { items(list, key = { it.id }) { region -> ListItem(headlineContent = { Text(region.name) }, supportingContent = { if (region.parent.isNotBlank()) Text(region.parent) }, trailingContent = { TextButton(onClick = {
                candidate = region; info = null; probeError = null
                scope.launch { runCatching { withContext(Dispatchers.IO) { probePackage(region) } }.onSuccess { if (candidate == region) info = it }.onFailure { if (candidate == region) probeError = it.message } }
            }) { Text("Check") } }) } }
        }
        // The last group shows only a line of text.
        SettingsGroup("Map data") { Text("Map data") }
    }
}
