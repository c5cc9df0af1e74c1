/*
 * Folds a sweep's rows into per-bin maxhold and mean power and keeps only the bins inside the
 * band's focus range. In that range it finds narrow, bursty peaks above the median-mean noise
 * floor, merges them into distinct hop channels, scores them and picks a verdict. Because
 * ambientPeakDbm is a mutable property, setting it changes the outcome of later detect calls.
 */
package com.milatia.hackrfmonitor.analysis

import kotlin.math.roundToInt

/** Pure detector for one band. Feed it a sweep; it decides present/absent. */
class ElrsDetector(
    private val band: ElrsBand,
    private val cfg: ElrsConfig = ElrsConfig(),
    // Optional ambient maxhold peak. Without it, the detector reports only activity above this
    // sweep's noise floor; with it, the sweep peak must also stand above this ambient peak.
    var ambientPeakDbm: Double? = null,
) {
    /**
     * Every row must hold at least freqsHz.size values, since each row is indexed across all
     * frequency bins.
     */
    fun detect(freqsHz: DoubleArray, rows: List<FloatArray>): ElrsResult {
        if (rows.isEmpty() || freqsHz.isEmpty()) {
            return ElrsResult(band.name, false, "quiet", 0.0, 0, 0.0, 0.0, null, 0.0, null, emptyList(), 0, null, "no data")
        }
        val nF = freqsHz.size
        // Starting at negative infinity lets the first row set each bin's maxhold.
        val maxhold = FloatArray(nF) { Float.NEGATIVE_INFINITY }
        val mean = FloatArray(nF)
        for (row in rows) for (i in 0 until nF) {
            if (row[i] > maxhold[i]) maxhold[i] = row[i]
            mean[i] += row[i]
        }
        for (i in 0 until nF) mean[i] /= rows.size

        val sel = freqsHz.indices.filter {
            val fm = freqsHz[it] / 1e6; fm in band.focusLoMhz..band.focusHiMhz
        }
        // With fewer than five focus bins, the peak search and the medians have too little data to
        // work on.
        if (sel.size < 5) {
            return ElrsResult(
                band.name, false, "quiet", 0.0, 0, 0.0, 0.0, null, 0.0, null, emptyList(), rows.size, null,
                "focus sub-band not covered by sweep",
            )
        }
        val f = DoubleArray(sel.size) { freqsHz[sel[it]] / 1e6 }
        val mh = FloatArray(sel.size) { maxhold[sel[it]] }
        val mn = FloatArray(sel.size) { mean[sel[it]] }

        // The bin width is the median spacing of the focus frequencies, so 2400.0, 2400.5 and
        // 2401.0 MHz give 0.5 MHz.
        val binMhz = if (f.size > 1) Stats.median(DoubleArray(f.size - 1) { f[it + 1] - f[it] }) else 1.0
        val floor = Stats.median(mn).toDouble()
        val peak = mh.max().toDouble()
        val thresh = floor + cfg.minMarginDb
        // With 0.5 MHz bins, 2.6 / 0.5 = 5.2 rounds to 5 bins; the floor of one bin keeps coarse
        // sweeps usable.
        val maxBwBins = maxOf(1, (cfg.maxHopBwMhz / binMhz).roundToInt())

        // Narrow local maxima that stand clear of the noise floor = hop peaks.
        val hopFreqs = ArrayList<Double>()
        val interms = ArrayList<Double>()
        val n = mh.size
        // The first and last bins are skipped so that both neighbours exist.
        for (i in 1 until n - 1) {
            if (mh[i] < thresh) continue
            // Neighbours of equal height still pass, so a flat top can yield several adjacent
            // peaks; the merge step below collapses them.
            if (mh[i] < mh[i - 1] || mh[i] < mh[i + 1]) continue
            // width at 6 dB below the peak
            val lvl = mh[i] - 6f
            var l = i
            // The walks stop on the first bin below the level or at the array edge, so the span r
            // - l includes both bounding bins.
            while (l > 0 && mh[l] >= lvl) l--
            var r = i
            while (r < n - 1 && mh[r] >= lvl) r++
            if (r - l > maxBwBins + 2) continue // wider than a hop channel = wideband / not ELRS
            // A hopping carrier appears in few rows, so its maxhold stands well above its mean; a
            // steady carrier keeps the two close.
            val interm = (mh[i] - mn[i]).toDouble()
            if (interm < cfg.minIntermittencyDb) continue // continuous carrier = not a hopper
            hopFreqs.add(f[i])
            interms.add(interm)
        }

        // Cluster adjacent peaks to distinct hop channels.
        hopFreqs.sort()
        val merged = ArrayList<Double>()
        for (hf in hopFreqs) {
            // Each peak is compared with the last kept channel, not the previous peak. With a 2.6
            // MHz gap, 2400, 2401 and 2403 MHz keep 2400 and 2403.
            if (merged.isEmpty() || hf - merged.last() >= cfg.maxHopBwMhz) merged.add(hf)
        }
        val nHops = merged.size
        val spread = if (merged.size >= 2) merged.last() - merged.first() else 0.0
        // The median runs over every accepted peak from before merging.
        val intermittency = if (interms.isNotEmpty()) Stats.median(interms) else 0.0
        val peakMargin = peak - floor

        val enough = nHops >= cfg.minHops && spread >= cfg.minSpreadMhz
        val strong = intermittency >= cfg.presentMinIntermittencyDb && peakMargin >= cfg.presentMinPeakMarginDb
        // Without an ambient peak this is null, and aboveAmbient is then true.
        val ambientDeltaDb = ambientPeakDbm?.let { peak - it }
        val aboveAmbient = ambientDeltaDb == null || ambientDeltaDb >= cfg.ambientDeltaDb
        val confidence =
            if (!enough) 0.0 else {
                // For example, 7 hops, 23.5 dB intermittency and a 27.5 dB margin each score 0.5,
                // giving a confidence of 0.5.
                val fHops = minOf(1.0, nHops.toDouble() / cfg.targetHops)
                val fInterm = ((intermittency - 12.0) / (cfg.targetIntermittencyDb - 12.0)).coerceIn(0.0, 1.0)
                val fMargin = ((peakMargin - 15.0) / 25.0).coerceIn(0.0, 1.0)
                (100 * (0.4 * fInterm + 0.3 * fHops + 0.3 * fMargin)).roundToInt() / 100.0
            }
        val present = enough && strong && aboveAmbient && confidence >= 0.5
        val verdict: String
        val note: String
        when {
            present -> {
                verdict = "tx_active"
                note = "controller transmitting (bound OR searching — a bind can't be confirmed from RF; receiver-only reads as quiet)"
            }
            // The branch order matters: this case only applies when the sweep is not present, so
            // it is never reached for a present sweep.
            enough && strong && !aboveAmbient -> {
                verdict = "ambient"
                note = "FHSS present but only ~${ambientDeltaDb?.roundToInt() ?: 0} dB over the recorded ambient — WiFi/BT, not a keyed controller"
            }
            enough && nHops > 0 -> {
                verdict = "weak"
                note = "faint hopping — receiver-only telemetry or distant TX, no keyed controller uplink"
            }
            else -> {
                verdict = "quiet"
                note = "no controller uplink detected"
            }
        }
        return ElrsResult(
            band.name,
            present,
            verdict,
            confidence,
            nHops,
            spread,
            intermittency,
            peak,
            peakMargin,
            floor,
            merged,
            rows.size,
            ambientDeltaDb,
            note,
        )
    }
}
