package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.PlantEntity

/**
 * Turns stored plant status and care-type strings into display text and a status dot color. Any
 * status other than sick or dormant falls back to the healthy text and the brand color. An unknown
 * care type is shown as its raw string.
 */
object PlantDisplayHelper {

    fun statusLabel(context: Context, status: String): String = when (status) {
        PlantEntity.STATUS_SICK -> context.getString(R.string.status_sick)
        PlantEntity.STATUS_DORMANT -> context.getString(R.string.status_dormant)
        else -> context.getString(R.string.status_healthy)
    }

    fun careTypeLabel(context: Context, type: String): String = when (type) {
        "water" -> context.getString(R.string.care_water)
        "fertilize" -> context.getString(R.string.care_fertilize)
        "prune" -> context.getString(R.string.care_prune)
        "repot" -> context.getString(R.string.care_repot)
        "status" -> context.getString(R.string.care_status)
        else -> type
    }

    /**
     * Puts the care label into care_record_success. For example, "prune" yields that message with
     * the prune text.
     */
    fun careSuccessMessage(context: Context, type: String): String =
        context.getString(R.string.care_record_success, careTypeLabel(context, type))

    fun statusDotColorRes(status: String): Int = when (status) {
        PlantEntity.STATUS_SICK -> R.color.error
        PlantEntity.STATUS_DORMANT -> R.color.orange_accent
        else -> R.color.brand_primary
    }
}
