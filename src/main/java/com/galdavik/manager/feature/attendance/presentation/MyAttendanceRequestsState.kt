/*
 * Holds the paged list of attendance requests with access, message, loading and error status, and
 * derives completion and month groups from it.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.time.YearMonth

data class MyAttendanceRequestsState(
    val access: MyRequestsAccess = MyRequestsAccess.Loading,
    val message: String? = null,
    val items: List<MyRequestItem> = emptyList(),
    val nextPage: Int = 0,
    val totalPages: Long? = null,
    val loading: Boolean = false,
    val error: String? = null,
) {
    /**
     * Stays false until totalPages is known; for example, nextPage 3 with totalPages 3 is
     * complete.
     */
    val complete: Boolean get() = totalPages != null && nextPage >= totalPages

    // Consecutive items of the same month are merged into one group.
    val groups: List<Pair<YearMonth, List<MyRequestItem>>>
        get() = buildList {
            for (item in items) {
                val last = lastOrNull()
                // Only adjacent items merge, so months March, April, March give three groups.
                if (last != null && last.first == item.month) set(lastIndex, last.first to last.second + item)
                else add(item.month to listOf(item))
            }
        }
}
