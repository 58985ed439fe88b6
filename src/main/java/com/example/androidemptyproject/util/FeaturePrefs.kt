/*
 * Keeps feature flags and the daily check-in record in shared preferences. init must run before
 * any other call, since prefs is lateinit. Check-ins are stored as a set of yyyyMMdd strings, one
 * per day. Today's state, the streak and the recent-days strip are all read back from that set.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 功能开关与每日签到，由 App 初始化。签到按本地日期（yyyyMMdd）记。 */
object FeaturePrefs {
    private lateinit var prefs: SharedPreferences
    private val WEEK = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    fun init(context: Context) {
        prefs = context.getSharedPreferences("feature_prefs", Context.MODE_PRIVATE)
    }

    fun isDiaryBannerDismissed(): Boolean = prefs.getBoolean(KEY_BANNER_DISMISSED, false)

    fun dismissDiaryBanner() = prefs.edit().putBoolean(KEY_BANNER_DISMISSED, true).apply()

    fun isCheckedInToday(): Boolean = dayKey(daysAgo(0)) in checkedDays()

    /** 连续签到天数：从今天（今天未签则从昨天）往前数；断了一天即为 0。 */
    val checkInStreak: Int
        get() {
            val days = checkedDays()
            // Starts at yesterday when today is missing, so the streak is not broken before the
            // user checks in today. Example: only yesterday checked gives back 1 and streak 1;
            // only two days ago checked gives 0.
            var back = if (dayKey(daysAgo(0)) in days) 0 else 1
            var streak = 0
            while (dayKey(daysAgo(back)) in days) {
                streak++
                back++
            }
            return streak
        }

    /** 今天签到，返回新的连续天数。 */
    fun performCheckIn(): Int {
        // Adding a key that is already in the set changes nothing, so a second check-in on the
        // same day keeps the same streak. The plus builds a new set and leaves the one from
        // preferences unchanged.
        prefs.edit().putStringSet(KEY_CHECKIN_DAYS, checkedDays() + dayKey(daysAgo(0))).apply()
        return checkInStreak
    }

    /** 截至今天的最近 [days] 天，最早的在前。 */
    fun recentCheckInStatus(days: Int): List<CheckInDayUi> {
        val checked = checkedDays()
        // Counts down from days-1 to 0, so for 7 the list runs from six days ago to today, with
        // today last.
        return (days - 1 downTo 0).map { back ->
            val day = daysAgo(back)
            // The week label indexes WEEK by DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
            // MONTH is zero-based, so December gives 12.
            CheckInDayUi(
                weekLabel = WEEK[day.get(Calendar.DAY_OF_WEEK) - 1],
                labelDate = "${day.get(Calendar.MONTH) + 1}/${day.get(Calendar.DAY_OF_MONTH)}",
                checked = dayKey(day) in checked,
                isToday = back == 0
            )
        }
    }

    private fun checkedDays(): Set<String> = prefs.getStringSet(KEY_CHECKIN_DAYS, emptySet()).orEmpty()

    /**
     * Adding to DAY_OF_YEAR rolls over at the ends of months and years.
     */
    private fun daysAgo(n: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }

    /**
     * Locale.US keeps the key in ASCII digits whatever the device locale.
     */
    private fun dayKey(day: Calendar): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(day.time)

    private const val KEY_BANNER_DISMISSED = "diary_banner_dismissed"
    private const val KEY_CHECKIN_DAYS = "checkin_days"
}
