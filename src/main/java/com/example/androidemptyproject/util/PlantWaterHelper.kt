/*
 * Treats a plant as due when daysUntilWater is zero or less, which covers due today, overdue and
 * never cared for.
 */
package com.example.androidemptyproject.util

import com.example.androidemptyproject.data.local.PlantEntity

object PlantWaterHelper {
    /** 今天该浇水，或已逾期。 */
    fun isWaterDue(plant: PlantEntity): Boolean = CareScheduleHelper.daysUntilWater(plant) <= 0
}
