/*
 * Keeps a HackRF monitoring session alive in the background and turns its detection results into
 * notifications. A START intent leads to startMonitoring, which enters the foreground, checks the
 * USB device and permission, takes a wake lock, builds the MonitorEngine, watches for unplugging
 * and launches collectors on MonitorRepository band flows. STOP, a USB detach or onDestroy tear
 * these down in roughly the reverse order. The engine field doubles as the running flag: it is
 * non-null only between a successful start and the next stop, and calibration requests are
 * forwarded only while it is set.
 */
package com.milatia.hackrfmonitor.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import com.milatia.hackrfmonitor.calib.CalibrationStore
import com.milatia.hackrfmonitor.calib.SettingsStore
import com.milatia.hackrfmonitor.engine.MonitorEngine
import com.milatia.hackrfmonitor.engine.MonitorRepository
import com.milatia.hackrfmonitor.engine.MonitorRepository.EngineState
import com.milatia.hackrfmonitor.notify.Alerts
import com.milatia.hackrfmonitor.usb.HackRfDevice
import com.milatia.hackrfmonitor.usb.SweepMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

/**
 * Foreground service: claims the HackRF over USB, runs the monitor engine in the background,
 * raises throttled notifications on detections, and surfaces a live status line in the
 * persistent foreground notification. Controlled via START/STOP/CALIBRATE intents.
 * Runs with the CONNECTED_DEVICE foreground-service type.
 */
class MonitorService : Service() {

    companion object {
        const val ACTION_START = "com.milatia.hackrfmonitor.START"
        const val ACTION_STOP = "com.milatia.hackrfmonitor.STOP"
        const val ACTION_CALIBRATE = "com.milatia.hackrfmonitor.CALIBRATE"
        const val EXTRA_BAND = "band"

        /**
         * Uses startForegroundService because the service may be started from the background,
         * which obliges it to call startForeground soon after; stop and calibrate use plain
         * startService.
         */
        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, MonitorService::class.java).setAction(ACTION_START))
        }
        fun stop(context: Context) {
            context.startService(Intent(context, MonitorService::class.java).setAction(ACTION_STOP))
        }
        fun calibrate(context: Context, bandId: String) {
            context.startService(Intent(context, MonitorService::class.java)
                .setAction(ACTION_CALIBRATE).putExtra(EXTRA_BAND, bandId))
        }
    }

    /**
     * All of these stay null while not monitoring and are cleared again by stopMonitoring.
     */
    private var alerts: Alerts? = null
    private var engine: MonitorEngine? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var detachReceiver: BroadcastReceiver? = null
    private var scope: CoroutineScope? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channels are created once here; the alerts!! in startMonitoring relies on onCreate
        // having run first.
        alerts = Alerts(this).also { it.ensureChannels() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopMonitoring()
            // Dropped silently when no engine is running or the intent carries no band extra.
            ACTION_CALIBRATE -> intent.getStringExtra(EXTRA_BAND)?.let { engine?.requestCalibration(it) }
            ACTION_START -> startMonitoring()
        }
        // A null intent or unknown action matches no branch; NOT_STICKY means the system will not
        // recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun startMonitoring() {
        // A second START while running is ignored, so the engine is never duplicated.
        if (engine != null) return
        // The service enters the foreground before the device check, even if it then stops at
        // once, because a service started with startForegroundService must call startForeground.
        val notif = alerts!!.persistent("starting…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Alerts.PERSISTENT_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(Alerts.PERSISTENT_ID, notif)
        }

        val usb = getSystemService(Context.USB_SERVICE) as UsbManager
        val hackRf = HackRfDevice.find(usb)
        if (hackRf == null || !usb.hasPermission(hackRf)) {
            MonitorRepository.setEngineState(EngineState.Error("HackRF not connected (or USB permission missing)"))
            stopMonitoring(); return
        }

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The timeout of 12 × 60 × 60 × 1000 = 43,200,000 ms lets the lock expire by itself if it
        // is never released.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hackrfmonitor:engine").also { it.acquire(12L * 60 * 60 * 1000) }

        val settings = SettingsStore(this)
        // The settings are read once at start, so later changes apply only after a restart.
        MonitorRepository.vtxOnly.value = settings.vtxOnlyMode
        val mode = if (settings.sweepModeFirmware) SweepMode.FIRMWARE else SweepMode.MANUAL
        engine = MonitorEngine(HackRfDevice(usb, hackRf), mode, CalibrationStore(this)).apply { start() }

        registerDetachReceiver()
        observeForNotifications(settings)
    }

    private fun stopMonitoring() {
        // Collectors are cancelled before the engine stops, so they never observe a half-stopped
        // engine.
        scope?.cancel(); scope = null
        // runCatching absorbs the exception thrown when the receiver is already unregistered.
        detachReceiver?.let { runCatching { unregisterReceiver(it) } }; detachReceiver = null
        engine?.awaitStop(); engine = null
        wakeLock?.takeIf { it.isHeld }?.release(); wakeLock = null
        // Only Running or Calibrating are reset to Idle, so an Error set just before stopping,
        // such as a missing device, stays visible.
        if (MonitorRepository.engineState.value is EngineState.Running ||
            MonitorRepository.engineState.value is EngineState.Calibrating) {
            MonitorRepository.setEngineState(EngineState.Idle)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun registerDetachReceiver() {
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    // Set after stopping: the stopped engine's exit sets Idle.
                    stopMonitoring()
                    MonitorRepository.setEngineState(EngineState.Error("HackRF unplugged"))
                }
            }
        }
        registerReceiver(r, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
        detachReceiver = r
    }

    /** Watch detections and notify; update the persistent notification too. */
    private fun observeForNotifications(settings: SettingsStore) {
        // The SupervisorJob means one failing collector does not cancel its siblings.
        val sc = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope = it }
        val startedAt = System.currentTimeMillis()
        val gracePeriodMs = 10_000L
        val cooldownMs = 5 * 60_000L
        val last = ConcurrentHashMap<String, Long>()
        fun shouldAlert(key: String): Boolean {
            val now = System.currentTimeMillis()
            // Everything in the first 10 s is suppressed and not recorded. A VTX label that turns
            // active at 8 s is still added to prevActive, so it never alerts later.
            if (now - startedAt <= gracePeriodMs) return false
            val lastTime = last[key]
            // A missing entry counts as time 0 and passes. For the same key, an alert at 100 s
            // blocks another at 250 s, since 150 s is less than 300 s, but allows one at 401 s.
            if (now - (lastTime ?: 0L) < cooldownMs) return false
            last[key] = now
            return true
        }

        // VTX band detections
        sc.launch {
            var prevActive = emptySet<String>()
            MonitorRepository.bandFlow("vtx").collect { ui ->
                val a = ui.vtx ?: return@collect
                // The set difference below yields only labels that were not active in the previous
                // emission.
                val now = a.active.toSet()
                if (settings.notifyVtx) {
                    (now - prevActive).forEach { label ->
                        if (shouldAlert("vtx_$label")) {
                            val sig = a.signals.firstOrNull { it.primary == label }
                            // When no signal has this label as primary, the band floor is passed
                            // as the power.
                            alerts?.alertVtxActive(label, sig?.kind, sig?.powerDbm ?: a.floorDbm)
                        }
                    }
                }
                // This is updated even with VTX notifications off, so turning them on later does
                // not alert for labels that are already active.
                prevActive = now
            }
        }
        // ELRS per-band verdict transitions
        for (bandId in listOf("elrs24", "elrs900")) {
            sc.launch {
                var prev = false
                MonitorRepository.bandFlow(bandId).collect { ui ->
                    val e = ui.elrs ?: return@collect
                    // Only a false-to-true edge alerts. Staying at tx_active, or dropping and
                    // rising again within the cooldown, raises nothing new.
                    val active = e.verdict == "tx_active"
                    if (active && !prev && settings.notifyElrs && shouldAlert("elrs_$bandId")) {
                        alerts?.alertElrsActive(e.result.name)
                    }
                    prev = active
                }
            }
        }
        // Refresh the persistent status line every few seconds
        sc.launch {
            var lastStatusText = ""
            var lastStatusMs = 0L
            // The first refresh waits 3 s so the bands have time to publish.
            delay(3000)
            while (true) {
                val vtx = MonitorRepository.bandFlow("vtx").value.vtx
                val e24 = MonitorRepository.bandFlow("elrs24").value.elrs
                val e900 = MonitorRepository.bandFlow("elrs900").value.elrs
                val vtxStr = vtx?.active?.takeIf { it.isNotEmpty() }?.joinToString("+") ?: "clear"
                // The smoothed confidence becomes a percentage, for example 0.734 → 73. A band
                // with no result yet shows "…" and 0%.
                val a24 = e24?.verdict ?: "…"; val p24 = ((e24?.confidenceSmoothed ?: 0.0) * 100).roundToInt()
                val a900 = e900?.verdict ?: "…"; val p900 = ((e900?.confidenceSmoothed ?: 0.0) * 100).roundToInt()
                val statusText = "VTX: $vtxStr · 2.4G: $a24 ($p24%) · 900M: $a900 ($p900%)"
                val now = System.currentTimeMillis()
                // Unchanged text is still re-sent once more than 30 s have passed, which with 3 s
                // ticks means about every 33 s.
                if (statusText != lastStatusText || now - lastStatusMs > 30_000L) {
                    alerts?.updatePersistent(statusText)
                    lastStatusText = statusText
                    lastStatusMs = now
                }
                delay(3000)
            }
        }
    }

    override fun onDestroy() {
        // The collectors stop before the engine is awaited, and the wake lock is released only if
        // it is still held.
        scope?.cancel(); engine?.awaitStop(); engine = null
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }
}
