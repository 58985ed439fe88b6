/*
 * Hosts the bottom navigation and swaps tab fragments into main_container. The care hub item opens
 * a separate Activity instead of a tab. openTab and openBaodianModule let fragments switch tabs by
 * going through the same selection listener as a tap.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.care.CareAgendaActivity
import com.example.androidemptyproject.ui.plant.PlantListFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/** 主页：底部导航切换首页、植物、养护、百科、我的。 */
class MainActivity : AppCompatActivity() {

    private lateinit var nav: BottomNavigationView
    /**
     * Read only when the category tab is shown. openBaodianModule sets it before switching, so the
     * new BaodianFragment receives it.
     */
    private var baodianModule = BaodianFragment.MODULE_FLOWER_CALENDAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        nav = findViewById(R.id.bottom_nav)
        nav.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.tab_hub) {
                // 养护日程是独立页面，底部选中项保持不变
                startActivity(Intent(this, CareAgendaActivity::class.java))
                // Returning false keeps the previously selected item highlighted.
                false
            } else {
                show(item.itemId)
                true
            }
        }
        // Only on first creation; after recreation the FragmentManager restores the previous
        // fragment.
        if (savedInstanceState == null) show(R.id.tab_home)
    }

    fun openTab(id: Int) {
        // Setting selectedItemId fires the listener above, so a switch made in code and a tap both
        // reach show(). Selecting tab_hub this way also opens CareAgendaActivity.
        nav.selectedItemId = id
    }

    fun openBaodianModule(module: String) {
        baodianModule = module
        openTab(R.id.tab_category)
    }

    /**
     * Every switch builds a new fragment and replaces the current one, so tab state is not kept.
     * Any id not listed here gets HomeFragment.
     */
    private fun show(tabId: Int) {
        val fragment = when (tabId) {
            R.id.tab_discover -> PlantListFragment()
            R.id.tab_category -> BaodianFragment.newInstance(baodianModule)
            R.id.tab_mine -> MineFragment()
            else -> HomeFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }
}
