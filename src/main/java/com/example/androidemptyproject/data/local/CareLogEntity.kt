package com.example.androidemptyproject.data.local

/** 养护记录：type 为 water / fertilize / prune / repot / status。 */
data class CareLogEntity(
    val id: Long = 0,
    val plantId: Long,
    val type: String,
    val createdAt: Long = System.currentTimeMillis()
)
