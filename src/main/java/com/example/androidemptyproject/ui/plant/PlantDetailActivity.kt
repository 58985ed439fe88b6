/*
 * Shows one plant's profile and care history, read by id from LocalDataRepository. Care and status
 * buttons write through the repository and then call bind() again to redraw. bind() closes the
 * screen whenever the plant cannot be found, covering a missing id as well.
 */
package com.example.androidemptyproject.ui.plant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 植物详情：档案、养护记录，记一次养护或改状态。未知 id 直接关闭。 */
class PlantDetailActivity : AppCompatActivity() {

    private lateinit var local: LocalDataRepository
    /**
     * Stays -1 when the intent has no id; bind then finds no plant and finishes.
     */
    private var plantId = -1L
    /**
     * Formats times in the device locale, to the minute.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plant_detail)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        local = LocalDataRepository(this)
        plantId = intent.getLongExtra(EXTRA_PLANT_ID, -1L)

        // Each care button records its type through record(), which logs it, shows a toast and
        // redraws.
        mapOf(
            R.id.btn_water to "water",
            R.id.btn_fertilize to "fertilize",
            R.id.btn_prune to "prune",
            R.id.btn_repot to "repot",
        ).forEach { (id, type) -> findViewById<View>(id).setOnClickListener { record(type) } }
        mapOf(
            R.id.btn_status_healthy to PlantEntity.STATUS_HEALTHY,
            R.id.btn_status_sick to PlantEntity.STATUS_SICK,
            R.id.btn_status_dormant to PlantEntity.STATUS_DORMANT,
        ).forEach { (id, status) ->
            findViewById<View>(id).setOnClickListener {
                // The status update completes before record logs a "status" entry, so the redraw
                // shows the new status.
                lifecycleScope.launch {
                    local.updatePlantStatus(plantId, status)
                    record("status")
                }
            }
        }
        // Initial draw. Later redraws come only from record().
        lifecycleScope.launch { bind() }
    }

    private fun record(type: String) {
        lifecycleScope.launch {
            // addCareLog also moves the plant's lastCareAt to this log's time, so the following
            // bind shows it.
            local.addCareLog(CareLogEntity(plantId = plantId, type = type))
            Toast.makeText(this@PlantDetailActivity, PlantDisplayHelper.careSuccessMessage(this@PlantDetailActivity, type), Toast.LENGTH_SHORT).show()
            bind()
        }
    }

    private suspend fun bind() {
        // Unknown or deleted ids close the screen instead of showing an empty profile.
        val plant = local.getPlant(plantId) ?: run {
            finish()
            return
        }
        findViewById<TextView>(R.id.tv_name).text = plant.name
        findViewById<TextView>(R.id.tv_status).apply {
            text = PlantDisplayHelper.statusLabel(this@PlantDetailActivity, plant.status)
            setTextColor(ContextCompat.getColor(context, PlantDisplayHelper.statusDotColorRes(plant.status)))
        }
        findViewById<TextView>(R.id.tv_note).text = plant.note.orEmpty()
        // A lastCareAt of 0 or less is treated as never cared.
        findViewById<TextView>(R.id.tv_last_care).text =
            if (plant.lastCareAt > 0) "上次养护：${dateFmt.format(Date(plant.lastCareAt))}"
            else getString(R.string.plants_never_cared)
        // The cover loads only for a non-empty URI; otherwise the layout's default image remains.
        plant.coverUri?.takeIf { it.isNotEmpty() }?.let { findViewById<ImageView>(R.id.iv_cover).load(it) }
        // Loads logs for all time, oldest first, and keeps those belonging to this plant.
        val records = local.careLogsBetween(0L, Long.MAX_VALUE).filter { it.plantId == plantId }
        // asReversed shows the newest log first without copying the list.
        findViewById<TextView>(R.id.tv_records).text = records.asReversed().joinToString("\n") {
            "${dateFmt.format(Date(it.createdAt))}  ${PlantDisplayHelper.careTypeLabel(this, it.type)}"
        }
    }

    companion object {
        private const val EXTRA_PLANT_ID = "plant_id"

        /**
         * Builds the launch intent; the private extra key keeps callers from passing the id any
         * other way.
         */
        fun intent(context: Context, plantId: Long): Intent =
            Intent(context, PlantDetailActivity::class.java).putExtra(EXTRA_PLANT_ID, plantId)
    }
}
