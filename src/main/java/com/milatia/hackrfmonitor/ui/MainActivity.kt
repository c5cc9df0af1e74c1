/*
 * Builds the app's single Jetpack Compose screen and hosts it in an activity that tracks the
 * HackRF over USB. The activity keeps the USB state and a fullscreen flag as Compose state. It
 * updates the USB state from a broadcast receiver and on resume, then passes it down with
 * callbacks that start, stop or calibrate through MonitorService. The composables collect engine
 * state, device info and per-band status from MonitorRepository flows, so they redraw whenever the
 * repository publishes. The settings and calibration cards read their stores directly, and the
 * settings toggles write back as soon as they change.
 */
package com.milatia.hackrfmonitor.ui

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.core.content.ContextCompat
import com.milatia.hackrfmonitor.service.MonitorService
import com.milatia.hackrfmonitor.usb.HackRfDevice
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milatia.hackrfmonitor.engine.MonitorRepository

// ──────────────────────────── Main screen ──────────────────────────────

@Composable
private fun App(
    usbState: MainActivity.UsbUiState,
    onRequestUsb: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onCalibrate: (String) -> Unit,
    onFullscreen: () -> Unit,
) {
    // Every collectAsState here subscribes for as long as App stays in composition, so a new value
    // in any of these flows recomposes the screen.
    val engineState by MonitorRepository.engineState.collectAsState()
    val deviceInfo by MonitorRepository.deviceInfo.collectAsState()
    val vtxStatus by MonitorRepository.bandFlow("vtx").collectAsState()
    val elrs24Status by MonitorRepository.bandFlow("elrs24").collectAsState()
    val elrs900Status by MonitorRepository.bandFlow("elrs900").collectAsState()
    // Calibrating counts as running, so the Stop button stays up and the Record buttons stay
    // usable through a calibration.
    val running = engineState is MonitorRepository.EngineState.Running ||
        engineState is MonitorRepository.EngineState.Calibrating

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        // ── Header: engine control row ──
        HeaderBar(usbState, engineState, deviceInfo, onRequestUsb, onStart, onStop)

        // Only the Running state carries a band to mark live. While calibrating this is null, so
        // no panel is marked live. For example, Running with bandId "elrs24" makes only the 2.4
        // GHz panel live.
        val runningBand = (engineState as? MonitorRepository.EngineState.Running)?.bandId

        val vtxOnly by MonitorRepository.vtxOnly.collectAsState()

        // ── VTX ──
        VtxPanel(vtxStatus, live = runningBand == "vtx", onFullscreen = onFullscreen)

        // ── ELRS (2.4 & 900) ──
        ElrsPanel("2.4 GHz ELRS", elrs24Status, runningBand == "elrs24", vtxOnly && running)
        // The last argument is true only while vtxOnly is set and the engine is running or
        // calibrating.
        ElrsPanel("900 MHz ELRS", elrs900Status, runningBand == "elrs900", vtxOnly && running)

        // ── Calibration ──
        CalibrationCard(engineState, running, onCalibrate)

        // ── Settings (offline, presence notifications) ──
        SettingsCard(running)

        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun HeaderBar(
    usbState: MainActivity.UsbUiState,
    engineState: MonitorRepository.EngineState,
    deviceInfo: MonitorRepository.DeviceInfo?,
    onRequestUsb: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // Uses the same rule as App for what counts as running, so the status text and the button
    // agree with the rest of the screen.
    val running = engineState is MonitorRepository.EngineState.Running ||
        engineState is MonitorRepository.EngineState.Calibrating
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Brand + live status
        Column(Modifier.weight(1f)) {
            Text("HackRF FPV Monitor", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The branches are checked in order. An Error wins over everything else, and running
            // wins over the USB checks. So while monitoring, the text says "monitoring" even if
            // the USB state has not been refreshed. Board name and firmware appear only once
            // deviceInfo has arrived.
            val (dotColor, status) = when {
                engineState is MonitorRepository.EngineState.Error ->
                    Color(0xFFFC8181) to "error: ${engineState.message}"
                running && deviceInfo != null ->
                    ActiveGreen to "${deviceInfo.boardName} · fw ${deviceInfo.firmware} · monitoring"
                running -> ActiveGreen to "monitoring"
                !usbState.found -> QuietGrey to "no HackRF — plug in via OTG"
                !usbState.hasPermission -> WarnAmber to "USB permission needed"
                else -> AccentTeal to "${usbState.productName ?: "HackRF"} ready"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).background(dotColor, RoundedCornerShape(4.dp)))
                Spacer(Modifier.width(5.dp))
                Text(status, color = TextDim, fontSize = 11.sp, maxLines = 1)
            }
        }
        // Button
        when {
            // The button follows the same order as the status text. While running it shows Stop.
            // With no device it shows nothing. Without permission it shows Grant USB. Otherwise it
            // shows Start.
            running -> OutlinedButton(onClick = onStop) { Text("Stop") }
            !usbState.found -> {}
            !usbState.hasPermission -> Button(onClick = onRequestUsb) { Text("Grant USB") }
            else -> Button(
                onClick = onStart,
                colors = ButtonDefaults.buttonColors(containerColor = ActiveGreen),
            ) { Text("Start") }
        }
    }
}

@Composable
private fun SettingsCard(running: Boolean) {
    SectionCard {
        PanelHeader("Settings", "offline · nothing leaves this phone", false)
        Spacer(Modifier.height(6.dp))
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // The store is created once per composition of this card. Each switch starts from the
        // stored value and then lives in local state.
        val settings = remember { com.milatia.hackrfmonitor.calib.SettingsStore(ctx) }
        var firmwareMode by remember { mutableStateOf(settings.sweepModeFirmware) }
        var vtxOn by remember { mutableStateOf(settings.notifyVtx) }
        var elrsOn by remember { mutableStateOf(settings.notifyElrs) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Switch(
                checked = firmwareMode,
                onCheckedChange = { firmwareMode = it; settings.sweepModeFirmware = it },
                enabled = !running,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (firmwareMode) "firmware sweep (fast)" else "manual retune (fallback)",
                color = Color.White, fontSize = 13.sp,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Switch(
                checked = vtxOn, onCheckedChange = { vtxOn = it; settings.notifyVtx = it },
            )
            Spacer(Modifier.width(8.dp))
            Text("notify: VTX channel goes active", color = Color.White, fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Switch(
                checked = elrsOn, onCheckedChange = { elrsOn = it; settings.notifyElrs = it },
            )
            Spacer(Modifier.width(8.dp))
            Text("notify: ELRS controller keyed up", color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
private fun CalibrationCard(
    engineState: MonitorRepository.EngineState,
    running: Boolean,
    onCalibrate: (String) -> Unit,
) {
    SectionCard {
        PanelHeader("Ambient calibration", "record with ALL gear off", false)
        Spacer(Modifier.height(6.dp))
        Text(
            "The recorded no-gear peak is what separates a keyed controller from " +
                "WiFi/BT (needs ≥10 dB over ambient). Bench defaults ship with the app; " +
                "re-record on site for trustworthy 2.4 GHz results.",
            color = TextDim, fontSize = 11.sp,
        )
        Spacer(Modifier.height(8.dp))
        val ctx = androidx.compose.ui.platform.LocalContext.current
        // The ambient values are read from the store on every recomposition of this card. A new
        // recording shows up once something else, such as the engine state, recomposes it.
        val store = remember { com.milatia.hackrfmonitor.calib.CalibrationStore(ctx) }
        val calibrating = engineState as? MonitorRepository.EngineState.Calibrating
        // Only the two ELRS bands get a calibration row. The bandId passed to onCalibrate must
        // match the ids used by MonitorRepository.bandFlow.
        for ((bandId, label) in listOf("elrs24" to "2.4 GHz", "elrs900" to "900 MHz")) {
            val amb = store.ambient(bandId)
            Row(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label, color = Color.White, fontSize = 13.sp)
                    // A stored value whose source is "bench" shows as a default. Any other source
                    // shows its recording date in the device's locale date format. For example, a
                    // peak of -62.34 prints as "peak -62.3 dBm".
                    val s = if (amb != null)
                        "peak ${"%.1f".format(amb.peakDbm)} dBm (${
                            if (amb.source == "bench") "bench default"
                            else "recorded ${java.text.DateFormat.getDateInstance().format(java.util.Date(amb.recordedAtMs))}"
                        })"
                    else "none"
                    Text(s, color = TextDim, fontSize = 11.sp)
                }
                // The progress view replaces the button only on the band being calibrated. The
                // other band keeps its button, but that button is disabled.
                if (calibrating != null && calibrating.bandId == bandId) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text("${calibrating.done}/${calibrating.total} sweeps",
                            color = WarnAmber, fontSize = 11.sp)
                        // Float division gives the fraction, so 3 of 10 sweeps fills 0.3 of the
                        // bar.
                        androidx.compose.material3.LinearProgressIndicator(
                            progress = { calibrating.done.toFloat() / calibrating.total },
                            modifier = Modifier.width(120.dp),
                        )
                    }
                } else {
                    OutlinedButton(
                        onClick = { onCalibrate(bandId) },
                        enabled = running && calibrating == null,
                    ) { Text("Record", fontSize = 12.sp) }
                }
            }
        }
    }
}

// ──────────────────────────── Activity ──────────────────────────────

class MainActivity : ComponentActivity() {

    /**
     * The state is rebuilt whole on each refresh. hasPermission and productName are only
     * meaningful when found is true.
     */
    data class UsbUiState(val found: Boolean, val hasPermission: Boolean, val productName: String?)

    /**
     * Both fields are Compose state, so assigning them recomposes the setContent tree with no
     * further calls.
     */
    private var usbState by mutableStateOf(UsbUiState(false, false, null))
    private var fullscreen by mutableStateOf(false)
    /**
     * The manager is looked up on first use, which happens from refreshUsb after the activity
     * exists.
     */
    private val usb by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }

    private val usbReceiver = object : BroadcastReceiver() {
        // The intent's contents are ignored. Every attach, detach or permission reply simply
        // re-queries the device, so a single refresh path covers all three.
        override fun onReceive(context: Context?, intent: Intent?) = refreshUsb()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The receiver is not exported, so only broadcasts from this app or the system reach it.
        // It is registered here and removed in onDestroy, matching the activity's lifetime.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The notification prompt runs only on a fresh start, not when the activity is recreated.
        // It applies only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
        // permission.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Fullscreen replaces the whole App tree and collects the VTX flow itself. Closing
                // it flips the flag back, and App is composed again.
                if (fullscreen) {
                    val vtx by MonitorRepository.bandFlow("vtx").collectAsState()
                    FullscreenVtx(vtx, onClose = { fullscreen = false })
                } else App(
                    usbState,
                    onRequestUsb = ::requestUsbPermission,
                    onStart = { MonitorService.start(this) },
                    onStop = { MonitorService.stop(this) },
                    onCalibrate = { MonitorService.calibrate(this, it) },
                    onFullscreen = { fullscreen = true },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // usbState starts as not found, so this gives the first real state after launch. It also
        // picks up changes made while the activity was paused.
        refreshUsb()
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onCreate, so it cannot call refreshUsb after the
        // activity is destroyed.
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    private fun refreshUsb() {
        val dev = HackRfDevice.find(usb)
        // When find returns null, both flags are false and the name is null. The header then shows
        // the plug-in hint with no button.
        usbState = UsbUiState(dev != null, dev != null && usb.hasPermission(dev), dev?.productName)
    }

    private fun requestUsbPermission() {
        // The function does nothing if no device is present at the moment of the tap.
        val dev = HackRfDevice.find(usb) ?: return
        // The intent is limited to this package and carries ACTION_USB_PERMISSION. The system's
        // reply therefore reaches usbReceiver, whose refresh updates hasPermission.
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE,
        )
        usb.requestPermission(dev, pi)
    }

    private companion object {
        /**
         * This string must stay identical in the receiver's IntentFilter and in the permission
         * PendingIntent, or the reply is never received.
         */
        const val ACTION_USB_PERMISSION = "com.milatia.hackrfmonitor.USB_PERMISSION"
    }
}
