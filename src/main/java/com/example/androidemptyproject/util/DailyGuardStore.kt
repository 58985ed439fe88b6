/*
 * Remembers, in memory only, which plants had their care done on a given day, keyed by day-start
 * millis and plant id.
 */
package com.example.androidemptyproject.util

/** 按天记下已完成看护的植物；键含当天零点，换日后自然失效。只在进程内保存。 */
object DailyGuardStore {
    private val done = mutableSetOf<Pair<Long, Long>>()

    @Synchronized
    fun markDone(dayStart: Long, plantId: Long) {
        // Drops all other days first, so the set holds one day at most and a lookup for an old day
        // returns false.
        done.removeAll { it.first != dayStart }
        done += dayStart to plantId
    }

    @Synchronized
    fun isDone(dayStart: Long, plantId: Long): Boolean = (dayStart to plantId) in done
}
