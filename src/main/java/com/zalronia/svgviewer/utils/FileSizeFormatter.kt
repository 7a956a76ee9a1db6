/*
 * Turns a byte count into a readable size with 1024-based units and at most one decimal digit.
 */
package com.zalronia.svgviewer.utils

import java.text.DecimalFormat

object FileSizeFormatter {
    fun size(value: Long): String {
        if (value <= 0) return "0 KB"
        val kb: Long = 1024
        val mb = kb * 1024
        val gb = mb * 1024
        val tb = gb * 1024
        val sizes = longArrayOf(tb, gb, mb, kb, 1)
        val names = arrayOf("TB", "GB", "MB", "KB", "B")
        // Divisors are checked from largest to smallest, and the first one not above value picks
        // the unit: 1536 gives "1.5 KB" and 500 gives "500 B".
        for (i in sizes.indices) {
            if (value >= sizes[i]) {
                return format(value, sizes[i], names[i])
            }
        }
        return null!!
    }

    private fun format(value: Long, divider: Long, unit: String): String {
        val result = if (divider > 1) value.toDouble() / divider.toDouble()
        else value.toDouble()
        return DecimalFormat("#,##0.#").format(result) + " " + unit
    }
}
