/*
 * Compares millisecond timestamps by calendar day.
 */
package com.lorsalin.video.utils

import java.util.Calendar

object DateUtils {
    /** True when both times fall on the same calendar day in the device's time zone. */
    fun isSameDay(t1: Long, t2: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = t1 }
        val c2 = Calendar.getInstance().apply { timeInMillis = t2 }
        // Year and day of year must both match: 23:59 and 00:01 of the next day give false.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
            c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }
}
