/*
 * Keeps the monitor engine's process-wide state in Kotlin state flows: engine status, device info,
 * a vtxOnly flag and one snapshot flow per configured band. Writers use setEngineState and
 * setDeviceInfo, or assign a band flow's value, while readers collect the read-only views. The set
 * of band flows is built once from BandConfig.ALL, so band ids stay fixed for the process.
 */
package com.milatia.hackrfmonitor.engine

import com.milatia.hackrfmonitor.analysis.ElrsResult
import com.milatia.hackrfmonitor.analysis.VtxAnalysis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide store of the engine's current state, device info and per-band snapshots,
 * exposed as state flows.
 */
object MonitorRepository {

    /** How many waterfall rows we keep for the UI. */
    const val WATERFALL_HISTORY = 160

    sealed class EngineState {
        data object Idle : EngineState()
        data class Calibrating(val bandId: String, val done: Int, val total: Int) : EngineState()
        data class Running(val bandId: String) : EngineState()
        data class Error(val message: String) : EngineState()
    }

    data class DeviceInfo(
        val boardName: String,
        val firmware: String,
        val serial: String
    )

    /** UI snapshot of one band's live state. */
    data class BandUi(
        val config: BandConfig,
        val freqsMhz: DoubleArray = DoubleArray(0),
        /** Waterfall rows. */
        val rows: List<FloatArray> = emptyList(),
        /** Snapshot counter; together with the band id it defines equality. */
        val revision: Long = 0L,
        val maxhold: FloatArray? = null,
        val avg: FloatArray? = null,
        val vtx: VtxAnalysis? = null,
        val elrs: ElrsUi? = null,
        val updatedAtMs: Long = 0L
    ) {
        /**
         * MutableStateFlow skips a value equal to its current one, so a new snapshot is emitted
         * only when its band id or revision differs; arrays and other fields are not compared.
         */
        override fun equals(other: Any?): Boolean =
            other is BandUi && other.config.id == config.id && other.revision == revision

        /**
         * Uses only the low 32 bits of revision, e.g. revision 3 gives the id hash times 31 plus
         * 3.
         */
        override fun hashCode(): Int = config.id.hashCode() * 31 + revision.toInt()
    }

    data class ElrsUi(
        val result: ElrsResult,
        val confidenceSmoothed: Double,
        val presence: Double,
        val present: Boolean,
        val verdict: String,
        val hasAmbient: Boolean
    )

    private val _engineState = MutableStateFlow<EngineState>(EngineState.Idle)
    val engineState: StateFlow<EngineState> = _engineState.asStateFlow()

    private val _deviceInfo = MutableStateFlow<DeviceInfo?>(null)
    val deviceInfo: StateFlow<DeviceInfo?> = _deviceInfo.asStateFlow()

    val vtxOnly: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Built with associate, so if BandConfig.ALL repeats an id, only the last config for it is
     * kept.
     */
    val bands: Map<String, MutableStateFlow<BandUi>> = BandConfig.ALL.associate {
        it.id to MutableStateFlow(BandUi(it))
    }

    /**
     * getValue throws NoSuchElementException for an id not in bands.
     */
    fun bandFlow(id: String): StateFlow<BandUi> = bands.getValue(id)

    fun setEngineState(s: EngineState) { _engineState.value = s }
    fun setDeviceInfo(info: DeviceInfo?) { _deviceInfo.value = info }

    /**
     * Puts every band back to an empty snapshot with revision 0; device info and vtxOnly keep
     * their values.
     */
    fun reset() {
        _engineState.value = EngineState.Idle
        for ((id, flow) in bands) {
            val cfg = BandConfig.ALL.first { it.id == id }
            flow.value = BandUi(cfg)
        }
    }
}
