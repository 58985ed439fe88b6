/*
 * Maps the eight stored keys for a diary entry's plant status to string resources, so an entry
 * keeps a stable key while the screen shows localized text. Lookups scan options in order, and an
 * unknown key gives null.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R

/**
 * 日记中的植物状态标签（预设选项 + 本地化展示）
 */
object DiaryPlantStatus {
    const val BLOOM = "bloom"
    const val NEW_LEAF = "new_leaf"
    const val HEALTHY = "healthy"
    const val NEED_WATER = "need_water"
    const val WITHER = "wither"
    const val PEST = "pest"
    const val PRUNE = "prune"
    const val REPOT = "repot"

    /**
     * The list order is the order the choices are offered. Each key is paired with its string
     * resource id.
     */
    val options: List<Pair<String, Int>> = listOf(
        BLOOM to R.string.diary_status_bloom,
        NEW_LEAF to R.string.diary_status_new_leaf,
        HEALTHY to R.string.diary_status_healthy,
        NEED_WATER to R.string.diary_status_need_water,
        WITHER to R.string.diary_status_wither,
        PEST to R.string.diary_status_pest,
        PRUNE to R.string.diary_status_prune,
        REPOT to R.string.diary_status_repot
    )

    /**
     * A null or blank key returns null before any search. A matched key, for example "pest",
     * resolves to the text of diary_status_pest.
     */
    fun label(context: Context, key: String?): String? {
        if (key.isNullOrBlank()) return null
        return options.find { it.first == key }?.let { context.getString(it.second) }
    }

    /**
     * There is no blank check here, but a null or unknown key finds no match and still returns
     * null.
     */
    fun labelRes(key: String?): Int? {
        return options.find { it.first == key }?.second
    }
}
