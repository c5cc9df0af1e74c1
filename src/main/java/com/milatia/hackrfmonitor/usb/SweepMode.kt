/*
 * Two sweep modes, FIRMWARE and MANUAL; no other values exist.
 */
package com.milatia.hackrfmonitor.usb

enum class SweepMode { FIRMWARE, MANUAL }
