package com.milatia.hackrfmonitor.analysis

/**
 * Result of a VTX analysis — the per-channel states plus the
 * overall signals.
 */
data class VtxAnalysis(
    /** Noise floor used (dBm). */
    val floorDbm: Double,
    /** Active threshold. */
    val thresholdDb: Double,
    val channels: List<VtxChannelState>,
    val signals: List<VtxSignal>,
    /** Names of the channels currently active. */
    val active: List<String>,
)
