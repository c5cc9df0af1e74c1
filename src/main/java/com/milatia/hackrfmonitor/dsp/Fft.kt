/*
 * Computes an in-place forward FFT on two equal-length float arrays: the inputs are first
 * reordered into bit-reversed index order, then combined by butterfly passes whose span doubles
 * from 2 up to n.
 */
package com.milatia.hackrfmonitor.dsp

/**
 * Iterative radix-2 Cooley-Tukey FFT, forward direction, split real/imaginary arrays.
 * Output is NOT normalized. Size must be a power of two.
 */
object Fft {

    fun forward(re: FloatArray, im: FloatArray) {
        val n = re.size
        // A power of two has exactly one set bit, so a size of 0 also fails here.
        require(n == im.size && Integer.bitCount(n) == 1) { "size must be a power of two" }

        // bit-reversal permutation
        var j = 0
        // j holds the bit-reversed value of i; for n=8, i=1 pairs with j=4, and swapping only when
        // i<j exchanges each pair once.
        for (i in 0 until n - 1) {
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
            var k = n shr 1
            while (j >= k && k > 0) {
                j -= k
                k = k shr 1
            }
            j += k
        }

        var len = 2
        while (len <= n) {
            // The twiddle step for this span; curR/curI are advanced by repeated float
            // multiplication rather than recomputed per k.
            val ang = -2.0 * Math.PI / len
            val wr = Math.cos(ang).toFloat()
            val wi = Math.sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var curR = 1.0f
                var curI = 0.0f
                for (k in 0 until len / 2) {
                    val a = i + k
                    val b = i + k + len / 2
                    // Multiplies the upper element by the current twiddle before writing the
                    // difference and sum back over both slots.
                    val tr = re[b] * curR - im[b] * curI
                    val ti = re[b] * curI + im[b] * curR
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                    val nr = curR * wr - curI * wi
                    curI = curR * wi + curI * wr
                    curR = nr
                }
                i += len
            }
            len = len shl 1
        }
    }
}
