/*
 * Shows the planting calendar for the current month and the region 华北. The module comes from the
 * fragment arguments, the rows come from FlowerBaodianRepository.calendar, and each row is
 * flattened into a text line for a simple ListView. Failures appear only as a toast, leaving the
 * list empty.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import java.util.Calendar
import kotlinx.coroutines.launch

/** 花卉宝典：按模块展示本月、华北地区的种花日历。 */
class BaodianFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_baodian, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment created without newInstance falls back to the flower calendar module.
        val module = arguments?.getString(ARG_MODULE) ?: MODULE_FLOWER_CALENDAR
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        view.findViewById<TextView>(R.id.tv_title).text = "${month}月${REGION}种花日历"
        val list = view.findViewById<ListView>(R.id.lv_rows)
        // Scoped to the view lifecycle, so the request is cancelled when the view is destroyed and
        // the adapter is never set on a dead ListView.
        viewLifecycleOwner.lifecycleScope.launch {
            // Null fields are dropped from each row. For example, a flower name with sowing null
            // and a planting value yields two lines: the name and the planting line.
            when (val result = FlowerBaodianRepository().calendar(module, month, REGION)) {
                is NetworkResult.Success -> list.adapter = ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_list_item_1,
                    result.data.map { row ->
                        listOfNotNull(row.flower, row.sowing?.let { "播种：$it" }, row.planting?.let { "种植：$it" })
                            .joinToString("\n")
                    }
                )
                is NetworkResult.Failure ->
                    Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val MODULE_FLOWER_CALENDAR = "flower_calendar"
        private const val ARG_MODULE = "module"
        private const val REGION = "华北"

        /**
         * The module is stored in arguments so that it survives fragment recreation.
         */
        fun newInstance(module: String) = BaodianFragment().apply {
            arguments = Bundle().apply { putString(ARG_MODULE, module) }
        }
    }
}
