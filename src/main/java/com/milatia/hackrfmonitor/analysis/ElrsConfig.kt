package com.milatia.hackrfmonitor.analysis

/** Detector thresholds. */
class ElrsConfig {
    var minMarginDb = 9.0          // hop peak must clear the noise floor by this much
    var maxHopBwMhz = 2.6          // widest peak still counted as one hop channel
    var minIntermittencyDb = 5.0   // (peak - mean) that marks a hopping (bursty) carrier
    var minHops = 4                // distinct hop peaks to call it a controller
    var minSpreadMhz = 8.0         // hops must span a few MHz
    /**
     * nHops at or above this gives the hop factor its full 0.3 share of confidence.
     */
    var targetHops = 14            // hops for a full hop score
    /**
     * Intermittency that scores 1.0 in confidence; the score starts rising above 12 dB.
     */
    var targetIntermittencyDb = 35.0
    // Median intermittency required before a sweep counts as real controller activity.
    var presentMinIntermittencyDb = 25.0
    var presentMinPeakMarginDb = 18.0 // the strongest peaks, not just the median, must stand above noise
    // When an ambient peak is known, the sweep peak must exceed it by at least this much.
    var ambientDeltaDb = 10.0
}
