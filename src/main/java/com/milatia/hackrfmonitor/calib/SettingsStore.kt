package com.milatia.hackrfmonitor.calib

import android.content.Context

/** Sweep/notification preferences persisted across launches. */
class SettingsStore(context: Context) {
    /**
     * Every flag reads true until first set. Setters use apply(), so a getter sees the new value
     * at once while the disk write finishes in the background.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Firmware sweep mode, as opposed to tuning the band in steps ourselves. */
    var sweepModeFirmware: Boolean
        get() = prefs.getBoolean("sweep_firmware", true)
        set(v) { prefs.edit().putBoolean("sweep_firmware", v).apply() }

    /** 5.8 GHz video downlink notifications. */
    var notifyVtx: Boolean
        get() = prefs.getBoolean("notify_vtx", true)
        set(v) { prefs.edit().putBoolean("notify_vtx", v).apply() }

    /** ELRS notifications. */
    var notifyElrs: Boolean
        get() = prefs.getBoolean("notify_elrs", true)
        set(v) { prefs.edit().putBoolean("notify_elrs", v).apply() }

    /** Restrict VTX detection to the standard video-channel raster. */
    var vtxOnlyMode: Boolean
        get() = prefs.getBoolean("vtx_only", true)
        set(v) { prefs.edit().putBoolean("vtx_only", v).apply() }
}
