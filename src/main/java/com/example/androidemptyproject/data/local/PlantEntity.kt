/*
 * Immutable plant record in which status defaults to STATUS_HEALTHY, addedAt and createdAt default
 * to the construction time, and lastCareAt defaults to 0. Tags are stored as one comma-joined
 * string, and tagList splits them when they are read.
 */
package com.example.androidemptyproject.data.local

/**
 * 养植物（Plant）—— 老人的植物档案。
 *
 * 字段口径：标题用 `name`、副标题用 `note`。
 *
 * tags 约定为 "tag1,tag2,tag3"。
 */
data class PlantEntity(
    val id: Long = 0,
    val name: String,
    val status: String = STATUS_HEALTHY,
    val coverUri: String? = null,
    val note: String? = null,
    val tags: String = "",
    val pinned: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),

    val createdAt: Long = System.currentTimeMillis(),
    val lastCareAt: Long = 0L,

    val wantToGrow: Boolean = false,
    val source: String = "",
    val waterIntervalDays: Int = 3
) {
    /** 按逗号拆分 tags，去掉首尾空白并丢弃空项。 */
    fun tagList(): List<String> =
        tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        /**
         * Status is stored as a plain string, and nothing in the class limits it to these three
         * values.
         */
        const val STATUS_HEALTHY = "healthy"
        const val STATUS_SICK = "sick"
        const val STATUS_DORMANT = "dormant"
    }
}
