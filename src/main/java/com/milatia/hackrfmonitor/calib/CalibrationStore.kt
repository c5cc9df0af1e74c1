package com.milatia.hackrfmonitor.calib

import android.content.Context

/** Persists ambient calibration per band. */
class CalibrationStore(context: Context) {
    private val prefs = context.getSharedPreferences("calibration", Context.MODE_PRIVATE)

    data class Ambient(val peakDbm: Double, val floorDbm: Double?, val recordedAtMs: Long, val source: String)

    // Bench defaults, used for known bands until the user records a calibration.
    private val benchDefaults = mapOf(
        "elrs24" to Ambient(-11.9, -60.7, 0, "bench"),
        "elrs900" to Ambient(-18.7, -52.1, 0, "bench")
    )

    /** Stored value if the user recorded one, else the bench default for known bands. */
    fun ambient(bandId: String): Ambient? {
        // The peak key alone decides whether a stored record exists, so a floor or timestamp with
        // no peak is ignored; an unknown band with no record returns null.
        if (!prefs.contains("$bandId.peak")) return benchDefaults[bandId]
        return Ambient(
            prefs.getFloat("$bandId.peak", 0f).toDouble(),
            if (prefs.contains("$bandId.floor")) prefs.getFloat("$bandId.floor", 0f).toDouble() else null,
            prefs.getLong("$bandId.at", 0),
            prefs.getString("$bandId.source", "device") ?: "device"
        )
    }

    /**
     * Values are stored as Float, so a read returns the dBm rounded to float precision. The source
     * is always "device" and the time is the moment of saving.
     */
    fun save(bandId: String, peakDbm: Double, floorDbm: Double) {
        prefs.edit()
            .putFloat("$bandId.peak", peakDbm.toFloat())
            .putFloat("$bandId.floor", floorDbm.toFloat())
            .putLong("$bandId.at", System.currentTimeMillis())
            .putString("$bandId.source", "device")
            .apply()
    }

    /**
     * Removing all four keys makes ambient() fall back to the bench default again, or to null for
     * unknown bands.
     */
    fun clear(bandId: String) {
        prefs.edit().remove("$bandId.peak").remove("$bandId.floor")
            .remove("$bandId.at").remove("$bandId.source").apply()
    }
}
