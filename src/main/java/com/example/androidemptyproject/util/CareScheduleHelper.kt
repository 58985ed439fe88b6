/*
 * Works out watering dates from a plant's last care time and its interval, counting whole local
 * calendar days, not elapsed hours. Every calculation goes through midnight, so watering at any
 * hour counts as that day. The list filters are thin wrappers over daysUntilWater.
 */
package com.example.androidemptyproject.util

import com.example.androidemptyproject.data.local.PlantEntity
import java.util.Calendar

/** 浇水日程：按 lastCareAt 与 waterIntervalDays 推算，按本地日历天计。 */
object CareScheduleHelper {

    /** 今天本地零点。 */
    fun startOfDay(): Long = midnight(System.currentTimeMillis())

    /** [start] 所在日的下一天零点（不含）。 */
    fun endOfDay(start: Long): Long =
        Calendar.getInstance().apply { timeInMillis = start; add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis

    /**
     * 距下次浇水还有几天：0 为今天该浇，负数为已逾期的天数；从未养护过的植物今天就该浇（0）。
     */
    fun daysUntilWater(plant: PlantEntity): Int {
        // A zero or negative lastCareAt means the plant was never cared for, so it is due today.
        if (plant.lastCareAt <= 0L) return 0
        // Both ends are local midnights, so the gap is a whole number of days, and rounding
        // absorbs 23- or 25-hour days at daylight-saving changes. Example: care five days ago with
        // interval 3 gives 3 - 5 = -2.
        val daysSince = Math.round((startOfDay() - midnight(plant.lastCareAt)) / DAY_MS.toDouble()).toInt()
        return plant.waterIntervalDays - daysSince
    }

    /** 浇水已逾期（过了该浇的那天）的植物。 */
    fun overduePlants(plants: List<PlantEntity>): List<PlantEntity> = plants.filter { daysUntilWater(it) < 0 }

    /** 今天起 [days] 天内该浇水（未逾期）的植物。 */
    fun dueWithinDays(plants: List<PlantEntity>, days: Int): List<PlantEntity> =
        plants.filter { daysUntilWater(it) in 0..days }

    /**
     * Clears the time fields on a local Calendar, so the result depends on the default time zone.
     */
    private fun midnight(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private const val DAY_MS = 24L * 60L * 60L * 1000L
}
