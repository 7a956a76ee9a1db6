/*
 * Formats a millisecond timestamp as a month-day-year date string, or as a 12-hour time string
 * with an AM/PM marker.
 */
package com.zalronia.svgviewer.utils

import java.text.SimpleDateFormat

object DateTimeFormatter {
    fun getDate(lastModified: Long): String {
        val simpleDate = SimpleDateFormat("MMM dd,yyyy")
        return simpleDate.format(lastModified)
    }

    fun getTime(lastModified: Long): String {
        val simpleTime = SimpleDateFormat("hh:mm a")
        return simpleTime.format(lastModified)
    }
}
