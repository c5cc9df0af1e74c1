package com.milatia.hackrfmonitor.analysis

/** One detected VTX signal. */
data class VtxSignal(
    val freqMhz: Double,
    val powerDbm: Double,
    val marginDb: Double,
    val candidates: List<String>,
    val primary: String,
    val alt: List<VtxChannels.Candidate>,
    val ambiguous: Boolean,
    val members: List<String>,
    val kind: String,
    val occupancy: Double,
    val onTimeS: Double,
)
