/*
 * Sorts camera sizes largest area first by comparing the second size's area against the first;
 * multiplying as Long keeps large width times height from overflowing Int.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.util.Size

private class AreaDescendingComparator : Comparator<Size> {
    override fun compare(first: Size, second: Size): Int = compareValues(
        second.width.toLong() * second.height,
        first.width.toLong() * first.height,
    )
}
