/*
 * Turns activity counts into a level number. Negative totals are clamped to zero, so the level
 * never drops below 1.
 */
package com.example.androidemptyproject.data

/**
 * 个人等级：积分 = 连续签到天数 + 植物数 × 2 + 本月养护次数；每 10 分升一级，从 1 级起。
 * 例：签到 3 天、2 盆植物、本月养护 5 次 → 12 分 → 2 级。
 */
object MineLevelHelper {
    fun computeLevel(streak: Int, plantCount: Int, monthCare: Int): Int =
        1 + (streak + plantCount * 2 + monthCare).coerceAtLeast(0) / 10
}
