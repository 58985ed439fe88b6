/*
 * Shows every plant as a card with its watering state and opens the plant's detail screen on tap.
 * The local API is built once the view exists. The list is rebuilt on every resume, so a plant
 * added on the add screen appears when the user comes back. Each resume loads all plants and
 * today's watered ids, then gives the adapter a closure that turns a plant into its care hint.
 */
package com.example.androidemptyproject.ui.plant

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.GardenLocalApi
import com.example.androidemptyproject.data.PlantDisplayHelper
import com.example.androidemptyproject.data.local.PlantEntity
import kotlinx.coroutines.launch

/** 全部植物：每盆的浇水状态，点按进入详情。 */
class PlantListFragment : Fragment() {

    /**
     * Set in onViewCreated, which runs before the first onResume, so onResume can use it.
     */
    private lateinit var api: GardenLocalApi

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_plants, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        api = GardenLocalApi(requireContext())
        view.findViewById<RecyclerView>(R.id.rv_plants).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<View>(R.id.btn_add_plant).setOnClickListener {
            startActivity(Intent(requireContext(), AddPlantActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns early when there is no view, because the lookups below need the inflated layout.
        val root = view ?: return
        // Runs in the view's lifecycle scope, so the load is cancelled if the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            val plants = api.fetchPlants()
            val watered = api.todayWateredPlantIds()
            // The empty text shows only when there are no plants.
            root.findViewById<View>(R.id.tv_plants_empty).visibility = if (plants.isEmpty()) View.VISIBLE else View.GONE
            // A new adapter on each resume replaces the old list as a whole, with no diffing.
            root.findViewById<RecyclerView>(R.id.rv_plants).adapter = Adapter(plants) { plant ->
                when {
                    // Watered today is checked first, so a plant watered today never shows the due
                    // text or the countdown.
                    plant.id in watered -> "今天已浇水"
                    // Otherwise a due or overdue plant asks for water, and any other plant shows
                    // the days left from daysUntilWater.
                    api.isWaterDue(plant) -> "该浇水了"
                    else -> "${api.daysUntilWater(plant)} 天后浇水"
                }
            }
        }
    }

    /**
     * An inner class so the click handler can call the fragment's startActivity. The hint text
     * comes from the closure, not from the adapter.
     */
    private inner class Adapter(
        private val items: List<PlantEntity>,
        private val waterState: (PlantEntity) -> String,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The holder is anonymous and caches no views, so every bind looks up its child views
         * again.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_plant_card, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val plant = items[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.tv_name).text = plant.name
            v.findViewById<TextView>(R.id.tv_status).text = PlantDisplayHelper.statusLabel(v.context, plant.status)
            v.findViewById<View>(R.id.dot_status).setBackgroundResource(PlantDisplayHelper.statusDotColorRes(plant.status))
            v.findViewById<TextView>(R.id.tv_care_hint).text = waterState(plant)
            // The record count is always hidden on this screen.
            v.findViewById<View>(R.id.tv_record_count).visibility = View.GONE
            v.findViewById<View>(R.id.btn_pin).visibility = if (plant.pinned) View.VISIBLE else View.GONE
            // A null or empty cover falls back to the leaf drawable; for example, coverUri ""
            // loads the placeholder.
            v.findViewById<ImageView>(R.id.iv_avatar).load(plant.coverUri?.takeIf { it.isNotEmpty() } ?: R.drawable.ic_empty_leaf)
            // The listener captures the plant from this bind, so a recycled card opens the plant
            // it was last bound to.
            v.setOnClickListener { startActivity(PlantDetailActivity.intent(v.context, plant.id)) }
        }

        override fun getItemCount() = items.size
    }
}
