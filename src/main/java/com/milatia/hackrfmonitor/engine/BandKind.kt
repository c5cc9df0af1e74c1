/*
 * Tells apart the two kinds of band profile that BandConfig describes.
 */
package com.milatia.hackrfmonitor.engine

/**
 * In the profiles shown, ELRS ones set elrsBand and VTX leaves it null.
 */
enum class BandKind { VTX, ELRS }
