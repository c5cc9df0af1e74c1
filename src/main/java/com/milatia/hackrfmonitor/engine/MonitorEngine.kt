/*
 * Runs one background thread that opens the HackRF device and cycles through the band schedule
 * until stopped, sweeping each band and publishing spectrum rows, max-hold, averages and analysis
 * results into MonitorRepository band flows. VTX bands feed a shared VtxAnalyzer one row at a
 * time. ELRS bands collect a block of sweeps, run detection once on it, and smooth the results
 * with per-band exponential averages. Calibration requests from other threads are picked up
 * between bands; they store an ambient peak in CalibrationStore and in the band's detector. The
 * history rings and revision counters are touched only from the worker's call path.
 */
package com.milatia.hackrfmonitor.engine

import com.milatia.hackrfmonitor.analysis.ElrsDetector
import com.milatia.hackrfmonitor.analysis.Stats
import com.milatia.hackrfmonitor.analysis.VtxAnalyzer
import com.milatia.hackrfmonitor.calib.CalibrationStore
import com.milatia.hackrfmonitor.usb.HackRfDevice
import com.milatia.hackrfmonitor.usb.SweepMode
import com.milatia.hackrfmonitor.usb.SweepPlan
import com.milatia.hackrfmonitor.usb.SweepSource

import java.io.IOException

import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

class MonitorEngine(
    private val device: HackRfDevice,
    private val mode: SweepMode,
    private val calib: CalibrationStore,
) {
    private val repo = MonitorRepository

    /**
     * Written by caller threads and read by the worker, both between bands and inside every dwell
     * loop, so a stop takes effect after the current sweep read.
     */
    @Volatile private var stopRequested = false
    /**
     * Holds a single pending band id, so a newer request overwrites one the worker has not yet
     * taken.
     */
    @Volatile private var calibrationRequest: String? = null
    private var worker: Thread? = null

    private val vtxAnalyzer = VtxAnalyzer()
    /**
     * Kept across dwells and VTX bands; zero means no VTX row has arrived yet.
     */
    private var vtxLastRowNs: Long = 0

    /**
     * One instance per ELRS band; its averages carry over from one visit to the next.
     */
    private class ElrsState(val detector: ElrsDetector) {
        var confEwma = 0.0
        var presentEwma = 0.0
        var hasAmbient = false
    }

    /**
     * Built once at construction from saved ambient data; a band with no saved ambient gets a null
     * peak and hasAmbient false.
     */
    private val elrsStates: Map<String, ElrsState> =
        BandConfig.ALL.filter { it.kind == BandKind.ELRS }.associate { b ->
            val amb = calib.ambient(b.id)
            b.id to ElrsState(
                ElrsDetector(
                    band = b.elrsBand!!,
                    ambientPeakDbm = amb?.peakDbm,
                ),
            ).apply { hasAmbient = amb != null }
        }

    /**
     * Bumped on every publish so consumers can tell updates apart even when the content is equal.
     */
    private val revisions = HashMap<String, Long>()
    private val rings: Map<String, ArrayDeque<FloatArray>> =
        BandConfig.ALL.associate { it.id to ArrayDeque<FloatArray>() }

    fun start() {
        // worker is cleared only by awaitStop, so starting again requires awaitStop first.
        if (worker != null) return
        stopRequested = false
        worker = thread(name = "hackrf-engine") { run() }
    }

    fun requestStop() { stopRequested = true }

    /**
     * The join may time out, and worker is cleared even if the thread is still running.
     */
    fun awaitStop(timeoutMs: Long = 8000) {
        stopRequested = true
        worker?.join(timeoutMs)
        worker = null
    }

    fun requestCalibration(bandId: String) {
        // Ids that are not ELRS bands are ignored, which keeps the lookup by id in run from
        // failing.
        if (elrsStates.containsKey(bandId)) calibrationRequest = bandId
    }

    private fun run() {
        try {
            device.open()
            repo.setDeviceInfo(
                MonitorRepository.DeviceInfo(
                    device.boardName(), device.firmwareVersion(), device.serialNumber(),
                ),
            )
            // Counts consecutive IOExceptions across bands. Any successful visit resets it, and
            // the third failure in a row is rethrown, which sets the Error state and closes the
            // device.
            var errorStreak = 0
            while (!stopRequested) {
                for (band in BandConfig.SCHEDULE) {
                    if (stopRequested) break
                    // Checked before each band visit; runCatching keeps a failed calibration from
                    // ending the loop.
                    calibrationRequest?.let { id ->
                        calibrationRequest = null
                        runCatching { calibrateAmbient(BandConfig.ALL.first { it.id == id }) }
                    }
                    if (repo.vtxOnly.value && band.kind != BandKind.VTX) continue
                    try {
                        visit(band)
                        errorStreak = 0
                    } catch (e: IOException) {
                        if (++errorStreak >= 3) throw e
                        Thread.sleep(500) // transient device error; retry with the next band
                    }
                }
            }
            // Reached only when the loop ends because of a stop request.
            repo.setEngineState(MonitorRepository.EngineState.Idle)
        } catch (e: Exception) {
            repo.setEngineState(MonitorRepository.EngineState.Error(e.message ?: e.javaClass.simpleName))
        } finally {
            runCatching { device.close() }
        }
    }

    private fun plan(band: BandConfig) = SweepPlan(
        startMhz = band.loMhz, stopMhzRequested = band.hiMhz, fftSize = band.fftSize,
        lnaDb = band.lnaDb, vgaDb = band.vgaDb, amp = band.amp,
    )

    private fun visit(band: BandConfig) {
        repo.setEngineState(MonitorRepository.EngineState.Running(band.id))
        // Each visit gets a fresh SweepSource, which the finally block stops even when the visit
        // throws.
        val source = SweepSource(device, plan(band), mode).also { it.start() }
        try {
            when (band.kind) {
                BandKind.VTX -> visitVtx(band, source)
                BandKind.ELRS -> visitElrs(band, source)
            }
        } finally {
            source.stop()
        }
    }

    private fun visitVtx(band: BandConfig, source: SweepSource) {
        do {
            val rows = runVtxDwell(band, source)
            // Only VTX monitored: keep dwelling so max-hold/analysis keep refining.
            // Otherwise (calibration request, stop, or no rows gathered) -> return to the schedule.
        } while (rows != 0 && repo.vtxOnly.value && !stopRequested && calibrationRequest == null)
    }

    /** One dwell; returns the number of rows actually gathered. */
    private fun runVtxDwell(band: BandConfig, source: SweepSource): Int {
        val freqs = source.assembler.freqsHz
        var maxHold: FloatArray? = null
        val sum = FloatArray(source.assembler.nBins)
        var rows = 0
        var gaps = 0
        while (rows < band.dwellSweeps && !stopRequested) {
            val row = source.nextSweep()
            if (row == null) {
                // Two consecutive gaps end the dwell.
                if (++gaps >= 2) break; continue
            }
            gaps = 0; rows++
            val nowNs = System.nanoTime()
            // dt is the time between rows in seconds. Rows 50 ms apart give 0.05, a 5 s pause is
            // clamped to 2.0, and the very first row uses 0.12.
            val dt = if (vtxLastRowNs == 0L) 0.12
                else ((nowNs - vtxLastRowNs) / 1e9).coerceIn(0.02, 2.0)
            vtxLastRowNs = nowNs
            val analysis = vtxAnalyzer.update(freqs, row, dt)
            // The first row is cloned because that same row object goes into the history ring, and
            // later in-place max updates would otherwise change it.
            maxHold = maxHold?.also { mh -> for (i in row.indices) if (row[i] > mh[i]) mh[i] = row[i] } ?: row.clone()
            for (i in row.indices) sum[i] += row[i]
            // This is a running mean of the rows so far; for example, -80 and -70 in one bin give
            // -75 after two rows.
            val avg = FloatArray(row.size) { sum[it] / rows }
            val mh = maxHold!!
            publish(band, freqs, row) {
                // maxHold keeps being updated in place by later rows, so the published UI gets a
                // snapshot copy.
                it.copy(maxhold = mh.clone(), avg = avg, vtx = analysis,
                    updatedAtMs = System.currentTimeMillis())
            }
        }
        return rows
    }

    private fun visitElrs(band: BandConfig, source: SweepSource) {
        val freqs = source.assembler.freqsHz
        val block = ArrayList<FloatArray>(band.dwellSweeps)
        var gaps = 0
        // An ELRS dwell also ends early as soon as VTX-only mode is switched on.
        while (block.size < band.dwellSweeps && !stopRequested && !repo.vtxOnly.value) {
            val row = source.nextSweep()
            if (row == null) { if (++gaps >= 2) break; continue }
            gaps = 0
            block.add(row)
            // Live lines update during the dwell; detection runs once on the collected block.
            publish(band, freqs, row) { it.copy(updatedAtMs = System.currentTimeMillis()) }
        }
        // With no rows gathered, detection is skipped and both averages stay unchanged.
        if (block.isEmpty()) return

        val state = elrsStates.getValue(band.id)
        val result = state.detector.detect(freqs, block)
        // Each new result has weight 0.5; a previous 0.4 and a new 0.8 give 0.6.
        state.confEwma = 0.5 * state.confEwma + 0.5 * result.confidence
        state.presentEwma = 0.5 * state.presentEwma + 0.5 * (if (result.present) 1.0 else 0.0)
        // Starting from 0, one present block brings the average to 0.5, which counts as stable. A
        // following absent block drops it to 0.25, which does not.
        val presentStable = state.presentEwma >= 0.5
        val verdict = if (presentStable) "tx_active" else result.verdict

        // Max-hold and average over the block, for display.
        var maxhold: FloatArray? = null
        val sum = FloatArray(freqs.size)
        for (row in block) {
            // The first row is cloned because every row in the block is also held in the history
            // ring.
            maxhold = maxhold?.also { m -> for (i in row.indices) if (row[i] > m[i]) m[i] = row[i] } ?: row.clone()
            for (i in row.indices) sum[i] += row[i]
        }
        val avg = FloatArray(freqs.size) { sum[it] / block.size }

        publishNoRow(band) {
            it.copy(
                maxhold = maxhold,
                avg = avg,
                elrs = MonitorRepository.ElrsUi(result, state.confEwma, state.presentEwma, presentStable, verdict, state.hasAmbient),
                updatedAtMs = System.currentTimeMillis(),
            )
        }
    }

    /** Records ambient sweeps over the band and stores the peak and median floor of its focus range. */
    private fun calibrateAmbient(band: BandConfig) {
        // Gaps are allowed 3 in a row here, against 2 in the dwells.
        val total = 90
        repo.setEngineState(MonitorRepository.EngineState.Calibrating(band.id, 0, total))
        val source = SweepSource(device, plan(band), mode).also { it.start() }
        val rows = ArrayList<FloatArray>(total)
        try {
            var gaps = 0
            while (rows.size < total && !stopRequested) {
                val row = source.nextSweep()
                if (row == null) { if (++gaps >= 3) break; continue }
                gaps = 0; rows.add(row)
                repo.setEngineState(MonitorRepository.EngineState.Calibrating(band.id, rows.size, total))
                publish(band, source.assembler.freqsHz, row) {
                    it.copy(updatedAtMs = System.currentTimeMillis())
                }
            }
        } finally { source.stop() }
        // With fewer than 45 rows the run counts as aborted, and nothing is saved or changed.
        if (rows.size < total / 2) return // aborted; keep whatever ambient we had

        val freqs = source.assembler.freqsHz
        val b = band.elrsBand!!
        // Keeps only the bin indices whose frequency in MHz lies within the band's inclusive focus
        // range.
        val focus = freqs.indices.filter { i ->
            val mhz = freqs[i] / 1e6
            mhz >= b.focusLoMhz && mhz <= b.focusHiMhz
        }
        if (focus.isEmpty()) return
        var peak = Float.NEGATIVE_INFINITY
        val noiseRows = FloatArray(focus.size)
        // The peak is the maximum over every row and focus bin. noiseRows holds per-bin sums,
        // which are then divided into per-bin means, and the floor is the median of those means.
        for (row in rows) for ((k, i) in focus.withIndex()) {
            if (row[i] > peak) peak = row[i]
            noiseRows[k] += row[i]
        }
        for (k in noiseRows.indices) noiseRows[k] /= rows.size
        val floor = Stats.median(noiseRows)
        calib.save(band.id, peak.toDouble(), floor.toDouble())
        // Updating the live detector lets the next detection use the new ambient without
        // rebuilding it.
        elrsStates.getValue(band.id).also {
            it.detector.ambientPeakDbm = peak.toDouble()
            it.hasAmbient = true
        }
    }

    private fun publish(band: BandConfig, freqs: DoubleArray, row: FloatArray,
                        transform: (MonitorRepository.BandUi) -> MonitorRepository.BandUi) {
        val ring = rings.getValue(band.id)
        ring.addLast(row)
        // Keeps at most 160 rows per band and drops the oldest first.
        while (ring.size > HISTORY_SLOTS) ring.removeFirst()
        val flow = repo.bands.getValue(band.id)
        val rev = (revisions[band.id] ?: 0L) + 1
        revisions[band.id] = rev
        // Hz are converted to MHz, and rows is a list copy rather than the live deque.
        flow.value = flow.value.copy(freqsMhz = DoubleArray(freqs.size) { freqs[it] / 1e6 }, rows = ring.toList(), revision = rev).let(transform)
    }

    /**
     * Unlike publish, this leaves the frequencies and history rows as they were and only bumps the
     * revision.
     */
    private fun publishNoRow(band: BandConfig, transform: (MonitorRepository.BandUi) -> MonitorRepository.BandUi) {
        val flow = repo.bands.getValue(band.id)
        val rev = (revisions[band.id] ?: 0L) + 1
        revisions[band.id] = rev
        flow.value = flow.value.copy(revision = rev).let(transform)
    }

    private companion object {
        const val HISTORY_SLOTS = 160
    }
}
