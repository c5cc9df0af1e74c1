package com.milatia.hackrfmonitor.analysis

/**
 * Activity state of one video channel.
 *
 * @param name channel label
 * @param band band label
 * @param freqMhz channel center frequency
 * @param powerDbm power measured inside the channel band
 * @param marginDb power margin over the active threshold
 * @param occupancy fraction of recent sweeps where this channel was active
 * @param active whether the channel is considered active
 * @param kind optional activity category, null when none
 * @param onTimeS estimated transmitting time, in seconds
 */
data class VtxChannelState(
    val name: String,
    val band: String,
    val freqMhz: Double,
    val powerDbm: Double,
    val marginDb: Double,
    val occupancy: Double,
    val active: Boolean,
    val kind: String?,
    val onTimeS: Double,
)
