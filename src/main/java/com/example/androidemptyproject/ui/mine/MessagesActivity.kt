/*
 * Lists the plants that GardenLocalApi reports as overdue for watering, one text line each. The
 * list is built once when the screen opens.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.GardenLocalApi
import kotlinx.coroutines.launch

/** 消息提醒：浇水已逾期的植物。 */
class MessagesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val list = findViewById<ListView>(R.id.lv_messages)
        // The empty view shows until the adapter arrives and whenever it has no rows.
        list.emptyView = findViewById(R.id.tv_empty)
        val api = GardenLocalApi(this)
        lifecycleScope.launch {
            // daysUntilWater is negated for display, so a value of -2 reads as 2 days overdue.
            val lines = api.fetchOverdue().map { "${it.name}：浇水已逾期 ${-api.daysUntilWater(it)} 天，记得浇水" }
            list.adapter = ArrayAdapter(this@MessagesActivity, android.R.layout.simple_list_item_1, lines)
        }
    }
}
