package com.milatia.hackrfmonitor.usb

import com.milatia.hackrfmonitor.dsp.SweepAssembler
import com.milatia.hackrfmonitor.dsp.SweepProcessor
import java.util.concurrent.TimeoutException

/**
 * Drives the HackRF ([HackRfDevice]) as a wideband swept spectrum analyzer and assembles
 * complete sweep frames. Two modes ([SweepMode]): the firmware sweep, or a manual
 * per-tuning sweep.
 *
 * Call [start] once, then spectrum frames can be pulled continuously:
 *
 * ```
 * val frame: FloatArray? = source.nextSweep()   // null if no full sweep arrived
 * ```
 *
 * In firmware mode [nextSweep] loops [HackRfDevice.readBlock] until one full sweep is
 * assembled or the deadlineMs elapses.
 */
class SweepSource(
    private val device: HackRfDevice,
    val plan: SweepPlan,
    private val mode: SweepMode,
) {
    val processor = SweepProcessor(plan.fftSize)
    val assembler = SweepAssembler(plan.startMhz, plan.stopMhz, processor)

    private val block = ByteArray(HackRfDevice.BYTES_PER_BLOCK)
    private val queueDepth = 8
    private var running = false

    // Manual-mode plan: two block frequencies, 5 MHz apart, for each 20 MHz hop.
    private val manualHeaders: LongArray = run {
        val out = ArrayList<Long>()
        var f = plan.startMhz * 1_000_000L
        val stopHz = plan.stopMhz * 1_000_000L
        // Each 20 MHz hop yields two entries, f and f + 5 MHz; with 2400..2440 MHz this gives
        // 2400, 2405, 2420 and 2425 MHz, since f == stopHz is excluded.
        while (f < stopHz) { out.add(f); out.add(5_000_000L + f); f += 20_000_000L }
        out.toLongArray()
    }
    private var manualIndex = 0

    /** Configures gains, sample rate, and starts RX streaming in the chosen mode. */
    fun start() {
        device.setSampleRate(SweepProcessor.SAMPLE_RATE_HZ)
        device.setBasebandFilterBandwidth(SweepProcessor.FILTER_BW_HZ)
        device.setVgaGain(plan.vgaDb)
        device.setLnaGain(plan.lnaDb)
        device.setAmpEnable(plan.amp)
        when (mode) {
            SweepMode.FIRMWARE -> {
                device.initSweep(
                    plan.startMhz, plan.stopMhz,
                    HackRfDevice.BYTES_PER_BLOCK, 20_000_000,
                    SweepProcessor.OFFSET_HZ, HackRfDevice.SWEEP_STYLE_INTERLEAVED,
                )
                device.setTransceiverMode(HackRfDevice.MODE_RX_SWEEP)
                device.startRx(queueDepth)
            }
            SweepMode.MANUAL -> {
                // Tune to the first hop (offset by 7.5 MHz) before streaming starts.
                device.setFrequency(manualHeaders[0] + SweepProcessor.OFFSET_HZ)
                device.setTransceiverMode(HackRfDevice.MODE_RECEIVE)
                device.startRx(queueDepth)
                manualIndex = 0
            }
        }
        // Drops any partial sweep from an earlier run.
        assembler.reset()
        running = true
    }

    /** Stops RX streaming. */
    fun stop() {
        // Repeated calls do nothing after the first.
        if (!running) return
        running = false
        device.stopStreaming()
    }

    /** Pulls data until one full sweep is assembled, or returns null if none could be assembled. */
    fun nextSweep(deadlineMs: Long = 8000): FloatArray? {
        check(running) { "SweepSource not started" }
        return when (mode) {
            SweepMode.FIRMWARE -> nextSweepFirmware(deadlineMs)
            SweepMode.MANUAL -> nextSweepManual()
        }
    }

    // ---- Firmware-sweep mode: parse the 16 KiB blocks as they stream in ----

    private fun nextSweepFirmware(deadlineMs: Long): FloatArray? {
        val deadline = System.nanoTime() + deadlineMs * 1_000_000
        while (System.nanoTime() < deadline) {
            val n = try { device.readBlock(block, 1000) } catch (_: TimeoutException) { continue }
            // Short reads cannot hold a full header and payload, so they are skipped.
            if (n < HackRfDevice.BYTES_PER_BLOCK) continue
            if (block[0] != 0x7F.toByte() || block[1] != 0x7F.toByte()) continue // not a tune header
            // Bytes 2..9 hold the little-endian block frequency.
            var frequencyHz = 0L
            // Reading from byte 9 down leaves byte 2 in the low bits; the 0xFF mask stops negative
            // bytes from sign-extending.
            for (i in 9 downTo 2) {
                frequencyHz = (frequencyHz shl 8) or (block[i].toLong() and 0xFF)
            }
            // Skips the 10 header bytes; 16384 - 10 = 16374.
            val power = processor.powerSpectrum(block, 10, 16374)
            val complete = assembler.addBlock(frequencyHz, power)
            if (complete != null) return complete
        }
        return null // deadline elapsed before a full sweep was captured
    }

    // ---- Manual mode: for each hop, discard stale buffered blocks then power one ----

    private fun nextSweepManual(): FloatArray? {
        for (headerHz in manualHeaders) {
            device.setFrequency(SweepProcessor.OFFSET_HZ + headerHz)
            // Drain stale asynchronous blocks still buffered from before this tuning; the last
            // block read is the one that gets powered.
            var discard = queueDepth + 2
            var n = -1
            // The loop runs discard + 1 times, so queueDepth + 3 = 11 reads, and n keeps only the
            // last read's length.
            while (discard >= 0) {
                // One timeout abandons the whole sweep rather than skipping this hop.
                n = try { device.readBlock(block, 500) } catch (_: TimeoutException) { return null }
                discard--
            }
            // Without a sweep header the whole 16 KiB block is power-spectrum data.
            if (n == HackRfDevice.BYTES_PER_BLOCK) {
                val power = processor.powerSpectrum(block, 0, HackRfDevice.BYTES_PER_BLOCK)
                assembler.addBlock(headerHz, power)
            }
        }
        return assembler.forceFinish()
    }
}
