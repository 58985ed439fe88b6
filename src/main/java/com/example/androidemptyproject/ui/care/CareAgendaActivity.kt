/*
 * Builds a seven-day care list from local data: it loads all plants and the care logs from today's
 * local midnight to seven days later, then indexes the logs by the pair of day start and plant id.
 * For each day it adds a header row and then one row per plant, or an empty-state row when there
 * are no plants. A plant with a log on that day is marked done; otherwise a hint is derived from
 * its last care time and watering interval. The finished rows go to the adapter, which maps each
 * row kind to a view type and a holder.
 */
package com.example.androidemptyproject.ui.care

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 未来 7 天养护安排。
 */
class CareAgendaActivity : AppCompatActivity() {

    /**
     * Created with the activity and attached in onCreate, but it holds no rows until bindAgenda
     * submits them, so the list starts blank.
     */
    private val adapter = AgendaAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_agenda)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rv_agenda)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // The coroutine is tied to the activity lifecycle, so it is cancelled on destroy and never
        // submits rows after that.
        lifecycleScope.launch {
            val local = LocalDataRepository(this@CareAgendaActivity)
            bindAgenda(local)
        }
    }

    private suspend fun bindAgenda(local: LocalDataRepository) {
        val plants = local.allPlants()
        val calendar = Calendar.getInstance()
        // Truncating to local midnight makes start and every dayStart equal to what dayKey returns
        // for any time on that day.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val dayFmt = SimpleDateFormat("MM-dd E", Locale.CHINA)

        val start = calendar.timeInMillis
        // The calendar moves forward to compute end and then back, so the loop below starts at
        // today's midnight rather than a week ahead.
        calendar.add(Calendar.DAY_OF_YEAR, 7)
        val end = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        val logs = local.careLogsBetween(start, end)
        // Only key presence is used later: a plant counts as cared for on a day if any log falls
        // on that local day.
        val logKeys = logs.groupBy { dayKey(it.createdAt) to it.plantId }

        val rows = mutableListOf<AgendaRow>()

        // Each day yields one header plus one row per plant, or one empty row; for example, three
        // plants give 7 × 4 = 28 rows, and no plants give 14.
        repeat(7) {
            val dayStart = calendar.timeInMillis
            rows += AgendaRow.Header(dayFmt.format(dayStart))
            if (plants.isEmpty()) {
                rows += AgendaRow.Empty("暂无植物，先去添加一盆吧")
            } else {
                for (plant in plants) {
                    val doneToday = logKeys.containsKey(dayKey(dayStart) to plant.id)
                    val hint = if (doneToday) {
                        "已养护"
                    } else {
                        suggestCare(plant, dayStart)
                    }
                    rows += AgendaRow.Plant(
                        name = plant.name,
                        hint = hint,
                        done = doneToday
                    )
                }
            }
            // Adding a calendar day keeps the wall-clock time at midnight, even across
            // daylight-saving changes where a day is not DAY_MS long.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        adapter.submit(rows)
    }

    /**
     * Returns local midnight of the day containing millis, using the default time zone, so two
     * times on the same calendar day share one key.
     */
    private fun dayKey(millis: Long): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    private fun suggestCare(plant: PlantEntity, dayStart: Long): String {
        val last = plant.lastCareAt
        // A non-positive lastCareAt is treated as never cared for.
        if (last <= 0L) return "待养护 · 建议浇水"
        // Whole-day count by integer division. For example, a gap of waterIntervalDays × DAY_MS
        // suggests watering. A care time later than dayStart gives a negative value, which counts
        // as under the interval.
        val daysSinceCare = (dayStart - dayKey(last)) / DAY_MS
        // With waterIntervalDays 3, a last care two days before dayStart gives 2 < 3, so the hint
        // is optional; three days or more suggests watering.
        return when {
            daysSinceCare < plant.waterIntervalDays -> "可选 · 观察状态"
            else -> "待养护 · 建议浇水"
        }
    }

    private sealed class AgendaRow {
        data class Header(val label: String) : AgendaRow()
        data class Plant(val name: String, val hint: String, val done: Boolean) : AgendaRow()
        data class Empty(val message: String) : AgendaRow()
    }

    private class AgendaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var rows: List<AgendaRow> = emptyList()

        /**
         * Replaces the whole list and redraws every row, since no per-item change is reported.
         */
        fun submit(list: List<AgendaRow>) {
            rows = list
            notifyDataSetChanged()
        }

        /**
         * These numbers must match the cases in onCreateViewHolder; any other type falls through
         * to the plant holder.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is AgendaRow.Header -> 0
            is AgendaRow.Plant -> 1
            is AgendaRow.Empty -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> HeaderVH(inflater.inflate(R.layout.item_agenda_day, parent, false))
                2 -> EmptyVH(inflater.inflate(R.layout.item_agenda_empty, parent, false))
                else -> PlantVH(inflater.inflate(R.layout.item_agenda_plant, parent, false))
            }
        }

        /**
         * The casts hold only while getItemViewType and onCreateViewHolder agree on each row
         * kind's type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is AgendaRow.Header -> (holder as HeaderVH).bind(row.label)
                is AgendaRow.Plant -> (holder as PlantVH).bind(row.name, row.hint, row.done)
                is AgendaRow.Empty -> (holder as EmptyVH).bind(row.message)
            }
        }

        override fun getItemCount(): Int = rows.size

        private class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The root view of the day layout must itself be a TextView, or this cast throws.
             */
            private val tv = v as TextView
            fun bind(label: String) { tv.text = label }
        }

        private class PlantVH(v: View) : RecyclerView.ViewHolder(v) {
            private val tvName: TextView = v.findViewById(R.id.tv_name)
            private val tvHint: TextView = v.findViewById(R.id.tv_hint)
            fun bind(name: String, hint: String, done: Boolean) {
                tvName.text = name
                tvHint.text = hint
                // The colour is set on every bind because holders are reused, and a recycled row
                // would otherwise keep the previous row's colour.
                tvHint.setTextColor(
                    itemView.context.getColor(
                        if (done) R.color.leaf else R.color.ink_muted
                    )
                )
            }
        }

        private class EmptyVH(v: View) : RecyclerView.ViewHolder(v) {
            private val tv = v as TextView
            fun bind(message: String) { tv.text = message }
        }
    }

    companion object {
        /**
         * 24 hours in milliseconds, 86,400,000.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
