package com.example.androidemptyproject.util

/** 签到弹窗里的一天：weekLabel 如 "周一"，labelDate 如 "12/15"。 */
data class CheckInDayUi(
    val weekLabel: String,
    val labelDate: String,
    val checked: Boolean,
    val isToday: Boolean
)
