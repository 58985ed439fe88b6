package com.example.androidemptyproject.data.local

/** 花园日记；plantStatus 取 [com.example.androidemptyproject.data.DiaryPlantStatus] 的 key。 */
data class DiaryEntity(
    val id: Long = 0,
    val title: String,
    val content: String = "",
    val imageUri: String? = null,
    val plantStatus: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
