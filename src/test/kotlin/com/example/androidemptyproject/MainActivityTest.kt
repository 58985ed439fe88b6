/*
 * Checks the main screen's bottom navigation under Robolectric. The app starts on the home page.
 * Each content tab puts its own fragment into main_container and becomes the selected item. The
 * hub tab instead starts CareAgendaActivity and leaves the selection where it was.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.ui.care.CareAgendaActivity
import com.example.androidemptyproject.ui.main.BaodianFragment
import com.example.androidemptyproject.ui.main.HomeFragment
import com.example.androidemptyproject.ui.main.MineFragment
import com.example.androidemptyproject.ui.plant.PlantListFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun everyTabOpensItsPage() {
        val main = launchMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Looked up again on each call, because every tab swap puts a different fragment into the
        // container.
        fun current() = main.supportFragmentManager.findFragmentById(R.id.main_container)
        assertTrue(current() is HomeFragment)
        // Home comes last, so home is the selected item before the hub tab is tapped, which is
        // what the check on the last line relies on.
        listOf(
            R.id.tab_discover to PlantListFragment::class.java,
            R.id.tab_category to BaodianFragment::class.java,
            R.id.tab_mine to MineFragment::class.java,
            R.id.tab_home to HomeFragment::class.java,
        ).forEach { (tab, page) ->
            main.openTab(tab)
            idle()
            assertEquals(page, current()!!.javaClass)
            assertEquals(tab, nav.selectedItemId)
        }
        main.openTab(R.id.tab_hub)
        // The shadow records the intent the activity started, so the test compares its target
        // class rather than a screen that Robolectric never shows.
        assertEquals(CareAgendaActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(R.id.tab_home, nav.selectedItemId)
    }
}
