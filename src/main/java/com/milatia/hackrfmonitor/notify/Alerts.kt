package com.milatia.hackrfmonitor.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.milatia.hackrfmonitor.R
import com.milatia.hackrfmonitor.ui.MainActivity
import kotlin.math.roundToInt

/**
 * Notifications. `monitor_status` is a LOW-importance ongoing notification
 * that stays quiet; `rf_alerts` is a high-importance channel for
 * "something just got keyed up" alerts.
 */
class Alerts(private val context: Context) {

    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannels() {
        // Creating an existing channel again is harmless, but Android keeps a channel's importance
        // once created, so edits to IMPORTANCE_* here do not reach existing installs.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, "Monitor status", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Persistent status while the RF monitor runs"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERTS, "RF activity alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "VTX channel and ELRS link activity"
            }
        )
    }

    private fun contentIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun persistent(text: String): Notification =
        Notification.Builder(context, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("HackRF monitor running")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent())
            .build()

    /**
     * Reusing PERSISTENT_ID replaces the ongoing notification in place, and setOnlyAlertOnce keeps
     * each text update silent.
     */
    fun updatePersistent(text: String) = nm.notify(PERSISTENT_ID, persistent(text))

    /** One-shot: a VTX channel just went active. Keyed by label so each VTX
     *  is its own notification rather than replacing one another. */
    fun alertVtxActive(label: String, kind: String?, powerDbm: Double) {
        val typeTxt = kind ?: "?"
        // The id comes from the label, so a repeat alert for the same VTX replaces its own
        // notification; the "vtx_" and "elrs_" prefixes keep a VTX and an ELRS band with equal
        // names apart.
        nm.notify(
            "vtx_$label".hashCode(),
            Notification.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("VTX $label active")
                .setContentText("$typeTxt video on $label, ${powerDbm.roundToInt()} dBm")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent())
                .build()
        )
    }

    /** One-shot: ELRS TX band has gone from quiet to keyed up. RF can see
     *  that a controller's TX is up, but it can't see bind state, so this
     *  deliberately does NOT claim "bound". */
    fun alertElrsActive(bandName: String) {
        nm.notify(
            "elrs_$bandName".hashCode(),
            Notification.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("$bandName: TX keyed up")
                .setContentText("Controller transmitting (bound or searching — RF can't confirm a bind)")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent())
                .build()
        )
    }

    companion object {
        const val CHANNEL_STATUS = "monitor_status"
        const val CHANNEL_ALERTS = "rf_alerts"
        const val PERSISTENT_ID = 1
    }
}
