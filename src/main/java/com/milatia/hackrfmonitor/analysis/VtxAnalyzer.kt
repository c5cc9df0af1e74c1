package com.milatia.hackrfmonitor.analysis

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

/**
 * Full VTX band-state machine.
 *
 * Every candidate channel in the current tuning window is judged by a small Kalman-ish filter
 * plus an occupancy duty-cycle, so casual single-bin noise spikes don't lock as VTXes and a brief
 * dropout doesn't reset a confirmed lock. Nearby candidates are then clustered into signals, and
 * digital signals get a persistent centre + a stable label that survives channel dropouts.
 */
class VtxAnalyzer(thresholdDb: Double = 12.0) {

    /** Tunables. */
    class Config {
        var onDb = 14.0                      // hysteresis: turn ON when Kalman estimate >= ON
        var offDb = 9.0                      // hysteresis: turn OFF only when it drops below OFF
        var tauOccS = 1.3                    // occupancy-ratio averaging time constant
        var occOn = 0.55                     // minimum occupancy ratio to turn ON
        var occOff = 0.25                    // minimum occupancy ratio to remain ON
        var qRate = 5.0                      // Kalman process noise (dB^2 / s)
        var rMeas = 7.0                      // Kalman measurement noise (dB^2)
        var minOnS = 0.6                     // minimum on-time before releasing to the cluster
        var measHalfBwHz = 6e6               // margin measured within ±this of the channel centre
        var classHalfBwHz = 11e6
        var digitalMinBwHz = 12e6            // minimum occupied BW for digital
        var digitalMaxPeakinessDb = 7.0
        var regionGrowDb = 8.0               // region-growing threshold (dB above spectrum floor)
        var peakMarginDb = 14.0
        var peakProminenceDb = 8.0
        var snapTolHz = 6e6                  // peak-to-channel snap tolerance
        var clusterGapHz = 22e6              // split candidates farther apart than this into separate signals
        var digitalHoldTauS = 4.0            // centre smoothing time constant once digital
        var digitalRelabelHz = 14e6          // re-derive label only if the signal drifted this far
        var sigForgetS = 2.0                 // forget a signal that disappeared this long
    }

    /** Mutable tuning members. */
    val cfg: Config

    private val trackers: Map<String, Tracker>
    private val sigMem = mutableListOf<SigMem>()
    private var avg: FloatArray? = null      // time-smoothed (dB) spectrum for stable clustering
    private var t = 0.0                      // seconds since analyzer start (signal-memory clock)

    init {
        // The constructor threshold overrides the Config defaults: onDb becomes the threshold and
        // offDb sits 5 dB lower but never below 4 dB. The default 12 gives ON at 12 dB and OFF at
        // 7 dB.
        cfg = Config().apply { onDb = thresholdDb; offDb = max(4.0, thresholdDb - 5.0) }
        trackers = VtxChannels.ALL.associate { it.name to Tracker(it, cfg) }
    }

    /** Analyse one frame. [power] is dB, [freqsHz] Hz, [dt] seconds since the previous frame. */
    fun update(freqsHz: DoubleArray, power: FloatArray, dt: Double): VtxAnalysis {
        if (freqsHz.isEmpty()) {
            return VtxAnalysis(Double.NaN, cfg.onDb, emptyList(), emptyList(), emptyList())
        }

        val floor = Stats.median(power).toDouble()

        // Time-smooth the dB spectrum so cluster/classify work from a stable shape.
        val a = (1.0 - exp(-dt / 1.5)).toFloat()
        val sm = avg
        // A size change restarts smoothing from the current frame. With dt = 0.1 s the blend
        // factor is about 0.064 per frame.
        if (sm == null || sm.size != power.size) avg = power.clone() else {
            for (i in sm.indices) sm[i] += (power[i] - sm[i]) * a
        }
        val avgNow = avg!!

        // Spectral-shape evidence: channels with a local spectral peak.
        val regions = findRegions(freqsHz, power, floor)
        val peakCh = HashSet<String>()
        for (r in regions) {
            for (ch in VtxChannels.ALL) {
                if (ch.freqHz >= r.fLo - 2e6 && ch.freqHz <= r.fHi + 2e6) peakCh.add(ch.name)
            }
        }

        // Per-channel flip-flop update.
        val outChannels = ArrayList<VtxChannelState>(VtxChannels.ALL.size)
        for (ch in VtxChannels.ALL) {
            val trk = trackers.getValue(ch.name)
            // Channels for which bandMax finds nothing are omitted from the output entirely.
            val pmax = Stats.bandMax(freqsHz, power, ch.freqHz, cfg.measHalfBwHz) ?: continue
            val margin = pmax - floor
            trk.update(margin, peakCh.contains(ch.name), dt)
            outChannels.add(VtxChannelState(ch.name, ch.band, ch.freqMhz, floor + trk.x, trk.x, trk.occ, trk.active, null, trk.onTime))
        }

        // Cluster candidates into signals and stabilise labels.
        val signals = cluster(freqsHz, avgNow, floor, dt)
        val active = ArrayList<String>()
        // Two signals can share a representative, so names are de-duplicated.
        for (s in signals) if (s.candidates.first() !in active) active.add(s.candidates.first())

        // Mark the representative channel of each signal active (and carry its kind).
        val repKinds = signals.associate { it.candidates.first() to it.kind }
        val channels = outChannels.map { c ->
            if (c.name in repKinds.keys) c.copy(active = true, kind = repKinds[c.name])
            else c.copy(active = false, kind = null)
        }

        return VtxAnalysis(floor, cfg.onDb, channels, signals, active)
    }

    private data class Region(val fLo: Double, val fHi: Double, val centroid: Double, val peak: Double)

    private fun findRegions(freqs: DoubleArray, power: FloatArray, floor: Double): List<Region> {
        val n = power.size
        if (n < 3) return emptyList()
        val grow = floor + cfg.regionGrowDb
        val keep = floor + cfg.peakMarginDb
        val out = ArrayList<Region>()
        var i = 0
        while (i < n) {
            if (power[i] < grow) { i++; continue }
            var j = i
            while (j < n && power[j] >= grow) j++      // power[i..j) is a contiguous above-grow run
            var peak = Float.NEGATIVE_INFINITY
            for (k in i until j) if (power[k] > peak) peak = power[k]
            // A run touching either spectrum edge uses the floor as its missing neighbour when
            // measuring prominence.
            val left = if (i > 0) power[i - 1].toDouble() else floor
            val right = if (j < n) power[j].toDouble() else floor
            val prominence = peak - max(left, right)
            if (peak >= keep && prominence >= cfg.peakProminenceDb) {
                var wSum = 0.0
                var fSum = 0.0
                for (k in i until j) {
                    // Bins are weighted by linear power over the floor: 10 dB counts 10, 20 dB
                    // counts 100.
                    val lin = 10.0.pow((power[k] - floor) / 10.0)
                    wSum += lin
                    fSum += freqs[k] * lin
                }
                out.add(Region(freqs[i], freqs[j - 1], fSum / wSum, peak.toDouble()))
            }
            i = j
        }
        return out
    }

    /** Classify the spectrum span around an estimated centre. */
    private fun classifySpan(freqs: DoubleArray, power: FloatArray, floor: Double, centerMhz: Double): String {
        val c = centerMhz * 1e6
        val idx = freqs.indices.filter { freqs[it] >= c - 12e6 && freqs[it] <= c + 12e6 }
        // Spans with fewer than 3 bins, or with nothing 6 dB over the floor, default to analog.
        if (idx.size < 3) return "analog"
        val above = idx.filter { power[it] > floor + 6.0 }
        if (above.isEmpty()) return "analog"
        val df = DoubleArray(idx.size - 1) { k -> freqs[idx[k + 1]] - freqs[idx[k]] }
        val dfStep = Stats.median(df)
        // Occupied bandwidth is counted bins times median spacing. For example, 40 bins at 0.5 MHz
        // gives 20 MHz, enough for digital.
        val occBw = above.size * dfStep
        var maxP = Float.NEGATIVE_INFINITY
        for (i in idx) if (power[i] > maxP) maxP = power[i]
        var meanAbove = 0.0
        for (i in above) meanAbove += power[i]
        meanAbove /= above.size
        val peakiness = maxP - meanAbove
        return if (occBw >= cfg.digitalMinBwHz && peakiness <= cfg.digitalMaxPeakinessDb) "digital" else "analog"
    }

    private fun cluster(freqs: DoubleArray, power: FloatArray, floor: Double, dt: Double): List<VtxSignal> {
        // The signal-memory clock advances only here, so empty frames do not age memories.
        t += dt
        val gapMhz = cfg.clusterGapHz / 1e6

        // Active, settled candidates sorted by frequency; split into runs separated by > gap.
        val sorted = VtxChannels.ALL.map { trackers.getValue(it.name) }
            .filter { it.active && it.onTime >= cfg.minOnS }
            .sortedBy { it.ch.freqMhz }
        val clusters = ArrayList<List<Tracker>>()
        var cur = ArrayList<Tracker>()
        for (trk in sorted) {
            // The gap is checked between neighbours, so a chain of channels each within 22 MHz of
            // the next forms one cluster even when its ends are far apart.
            if (cur.isNotEmpty() && trk.ch.freqMhz - cur.last().ch.freqMhz > gapMhz) {
                clusters.add(cur); cur = ArrayList()
            }
            cur.add(trk)
        }
        if (cur.isNotEmpty()) clusters.add(cur)

        val sigs = ArrayList<VtxSignal>()
        val usedMem = HashSet<SigMem>()
        for (cl in clusters) {
            // Margins below 0 dB are clamped to weight 1, so every member still pulls on the
            // centre.
            val weights = cl.map { 10.0.pow(max(it.x, 0.0) / 10.0) }
            val wSum = weights.sum().takeIf { it > 0.0 } ?: 1.0
            val instCenter = cl.zip(weights).sumOf { (trk, w) -> trk.ch.freqMhz * w } / wSum
            val members = cl.sortedBy { it.ch.freqMhz }.map { it.ch.name }
            val peak = cl.maxBy { it.x }
            val kind = classifySpan(freqs, power, floor, instCenter)

            // Match to the nearest unused remembered centre within the gap, else start a new memory.
            var mem: SigMem? = null
            // Memory matching must be strictly closer than the gap. usedMem stops two clusters
            // from claiming the same memory in one frame.
            var bestD = gapMhz
            for (m in sigMem) {
                if (m in usedMem) continue
                val d = abs(m.centerMhz - instCenter)
                if (d < bestD) { bestD = d; mem = m }
            }
            val memory = mem ?: SigMem(instCenter, null, t).also { sigMem.add(it) }
            usedMem.add(memory)

            val tau = if (kind == "digital") cfg.digitalHoldTauS else cfg.tauOccS
            // With the 4 s digital hold and dt = 0.1 s, a ≈ 0.025, so the remembered centre moves
            // only about 2.5% per frame.
            val a = 1.0 - exp(-dt / max(tau, 1.0e-3))
            memory.centerMhz += (instCenter - memory.centerMhz) * a
            memory.lastT = t

            // DIGITAL: hold the remembered centre; stable label. ANALOG: follow instantaneous centre.
            val estCenter = if (kind == "digital") memory.centerMhz else instCenter
            val candInfo = VtxChannels.candidatesFor(estCenter * 1e6)
            var candNames = candInfo.map { it.name }
            // If no channel lies near the centre, the nearest cluster member names the signal.
            if (candNames.isEmpty()) {
                candNames = listOf(cl.minBy { abs(it.ch.freqMhz - estCenter) }.ch.name)
            }

            val fresh = candNames.first()
            val prev = memory.primary
            var primary = fresh
            if (kind == "digital" && prev != null) {
                val prevCh = VtxChannels.ALL.firstOrNull { it.name == prev }
                // A digital signal keeps its previous label while that channel stays within 14 MHz
                // of the smoothed centre. This stops the label flickering between adjacent
                // channels.
                if (prevCh != null && abs(prevCh.freqMhz - estCenter) * 1e6 <= cfg.digitalRelabelHz) {
                    primary = prev
                }
            }
            memory.primary = primary
            val ordered = listOf(primary) + candNames.filter { it != primary }
            val alt = candInfo.filter { it.close && it.name != primary }

            val tracker = cl.firstOrNull { it.ch.name == primary }
            // The primary may not be a member of this cluster. In that case occupancy comes from
            // the strongest member.
            val repOcc = tracker?.occ ?: peak.occ
            sigs.add(VtxSignal(estCenter, floor + peak.x, peak.x, ordered, primary,
                alt, alt.isNotEmpty(), members, kind, repOcc, cl.maxOf { it.onTime }))
        }
        // Memories matched this frame have lastT == t, so only ones unseen for more than 2 s are
        // dropped.
        sigMem.removeAll { t - it.lastT > cfg.sigForgetS }
        return sigs
    }

    private class SigMem(var centerMhz: Double, var primary: String?, var lastT: Double)

    private class Tracker(val ch: VtxChannels.Channel, val cfg: Config) {
        var x = 0.0          // Kalman estimate of the margin above floor (dB)
        var p = 16.0         // Kalman estimate variance
        var occ = 0.0        // occupancy ratio in [0,1]
        var active = false
        var onTime = 0.0

        fun update(margin: Double, isPeakHit: Boolean, dt: Double) {
            // 1D Kalman: predict, then update with the raw margin.
            p += cfg.qRate * dt
            // Kalman gain example: with p = 16 and dt = 0.1 s, p grows to 16.5, so k = 16.5 / 23.5
            // ≈ 0.70 and the estimate moves 70% toward the new margin.
            val k = p / (p + cfg.rMeas)
            x += k * (margin - x)
            p *= (1.0 - k)

            val aOcc = 1.0 - exp(-dt / max(cfg.tauOccS, 1.0e-3))
            // Occupancy relaxes toward 1 on frames where a region peak covered this channel and
            // toward 0 otherwise. Power alone never raises it.
            occ += ((if (isPeakHit) 1.0 else 0.0) - occ) * aOcc

            if (!active) {
                if (x >= cfg.onDb && occ >= cfg.occOn) { active = true; onTime = 0.0 }
            } else {
                // Either a low estimate or low occupancy drops the lock. Turning on needs both
                // above their higher ON limits.
                if (x < cfg.offDb || occ < cfg.occOff) { active = false; onTime = 0.0 }
            }
            // onTime restarts at every ON/OFF transition and includes the current frame, so it
            // counts continuous active time only.
            if (active) onTime += dt
        }
    }
}
