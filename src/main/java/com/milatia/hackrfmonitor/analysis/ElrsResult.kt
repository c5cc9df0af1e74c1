/*
 * Holds the outcome of one detection pass as immutable values. Every field except name has a
 * default, so a quiet, not-present result can be built from the name alone.
 */
package com.milatia.hackrfmonitor.analysis

/**
 * Only peakDbm, floorDbm and aboveAmbientDb are nullable and default to null, while the other
 * numeric fields default to zero.
 */
data class ElrsResult(
    val name: String,
    val present: Boolean = false,
    val verdict: String = "quiet",
    val confidence: Double = 0.0,
    val nHops: Int = 0,                 // distinct hop frequencies found
    val hopSpreadMhz: Double = 0.0,
    val intermittencyDb: Double = 0.0,
    val peakDbm: Double? = null,
    val peakMarginDb: Double = 0.0,
    val floorDbm: Double? = null,
    // Distinct hop-carrier frequencies found.
    val hopFreqsMhz: List<Double> = emptyList(),
    val sweeps: Int = 0,
    val aboveAmbientDb: Double? = null,
    val note: String = "",
)
