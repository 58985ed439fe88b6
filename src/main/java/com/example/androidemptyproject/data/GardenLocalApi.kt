/*
 * Wraps LocalDataRepository and the schedule, water and daily-guard helpers in calls for the
 * garden screens. Due and overdue lists are computed in memory from the full plant list on each
 * call. A watering is stored as a care log of type "water", and today's watered set is read back
 * from the logs inside the day's bounds.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.CareScheduleHelper
import com.example.androidemptyproject.util.DailyGuardStore
import com.example.androidemptyproject.util.PlantWaterHelper
import kotlinx.coroutines.flow.first

/** 本地花园 API */
class GardenLocalApi(context: Context) {
    private val repo = LocalDataRepository(context)

    suspend fun fetchPlants(): List<PlantEntity> = repo.allPlants()

    /**
     * Loads every plant again on each call; nothing is cached.
     */
    suspend fun fetchOverdue(): List<PlantEntity> =
        CareScheduleHelper.overduePlants(fetchPlants())

    suspend fun fetchDueNextDays(days: Int): List<PlantEntity> =
        CareScheduleHelper.dueWithinDays(fetchPlants(), days)

    suspend fun recordWater(plantId: Long) {
        repo.addCareLog(CareLogEntity(plantId = plantId, type = "water"))
    }

    fun markGuardDone(plantId: Long) {
        // The key is today's start, so a mark counts only for the current day.
        DailyGuardStore.markDone(CareScheduleHelper.startOfDay(), plantId)
    }

    fun isGuardDone(plantId: Long): Boolean =
        DailyGuardStore.isDone(CareScheduleHelper.startOfDay(), plantId)

    /**
     * Several waterings of one plant today collapse into a single id through toSet.
     */
    suspend fun todayWateredPlantIds(): Set<Long> {
        val start = CareScheduleHelper.startOfDay()
        val end = CareScheduleHelper.endOfDay(start)
        return repo.careLogsBetween(start, end)
            .filter { it.type == "water" }
            .map { it.plantId }
            .toSet()
    }

    /**
     * Takes only the first emission, giving a one-time snapshot rather than a live subscription.
     */
    suspend fun observePlantList(): List<PlantEntity> = repo.observePlants().first()

    fun daysUntilWater(plant: PlantEntity): Int = CareScheduleHelper.daysUntilWater(plant)

    fun isWaterDue(plant: PlantEntity): Boolean = PlantWaterHelper.isWaterDue(plant)
}
