/*
 * Drives the plant screens end to end under Robolectric: adding plants, logging care and status in
 * PlantDetailActivity, and checking that the Mine tab, the All Plants list and the care agenda
 * reflect each change. Small helpers switch tabs, open the detail page for an id, fill and save
 * the add form, and read each RecyclerView row as its list of texts, so assertions compare strings
 * by column. Most tests call login() first and seed plants through addPlant or repo directly.
 * waitUntil guards every result that arrives after a tap rather than at once.
 */
package com.example.androidemptyproject

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.care.CareAgendaActivity
import com.example.androidemptyproject.ui.home.HomeDiaryUi
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PlantTest : AppTest() {
    /**
     * Returns the same activity, so a tab switch can be chained straight into a view lookup.
     */
    private fun tab(main: MainActivity, id: Int) = main.also { it.openTab(id); idle() }

    /**
     * waitFor must be the exact row count expected. The result is indexed as rows[row][column],
     * and what a column holds depends on the list, e.g. the status is column 1 on Mine and the
     * watering note is column 2 on All Plants.
     */
    private fun rows(main: MainActivity, list: Int, waitFor: Int): List<List<String>> {
        val rv = main.findViewById<RecyclerView>(list)
        waitUntil { rv.childCount == waitFor }
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    /**
     * The returned activity lets callers wait for it to finish, which a valid name leads to. A
     * blank name leaves it open with a toast instead.
     */
    private fun add(from: MainActivity, name: String): AddPlantActivity {
        val add = follow(from, AddPlantActivity::class.java)
        add.findViewById<EditText>(R.id.et_name).setText(name)
        add.findViewById<View>(R.id.btn_save).performClick()
        return add
    }

    /**
     * setup() takes the activity through its start-up lifecycle with the intent built for the
     * given plant id.
     */
    private fun detail(id: Long) = Robolectric.buildActivity(PlantDetailActivity::class.java, PlantDetailActivity.intent(app, id))
        .setup().get().also { idle() }

    @Test
    fun addedPlantsShowOnMineAndAllPlants() {
        login()
        val main = tab(launchMain(), R.id.tab_mine)
        main.findViewById<View>(R.id.quick_add).performClick()
        // A name of only a space counts as missing, so the save is refused with the toast asking
        // for a plant name.
        add(main, " ")
        assertEquals("请填写植物名称", toast())
        main.findViewById<View>(R.id.quick_add).performClick()
        add(main, "月季").also { waitUntil { it.isFinishing } }
        tab(main, R.id.tab_discover).findViewById<View>(R.id.btn_add_plant).performClick()
        add(main, "绿萝").also { waitUntil { it.isFinishing } }

        tab(main, R.id.tab_mine)
        // Plants added from the Mine quick add and from the All Plants button land in the same
        // list, in the order they were added.
        assertEquals(listOf("月季", "绿萝"), rows(main, R.id.rv_mine_plants, 2).map { it[0] })
        assertEquals("2", texts(main.findViewById(R.id.stat_plants))[0])
        // Freshly added plants with no care recorded both show the watering-due note in column 2.
        assertEquals(listOf("该浇水了", "该浇水了"), rows(tab(main, R.id.tab_discover), R.id.rv_plants, 2).map { it[2] })
    }

    @Test
    fun wateringInPlantDetailShowsOnMineAgendaAndAllPlants() {
        login()
        // Last care is set 86_400_000 ms (24 × 60 × 60 × 1000, one day) back, so watering now is
        // what turns the note into watered today.
        val id = addPlant("月季", lastCareAt = System.currentTimeMillis() - 86_400_000L)
        val d = detail(id)
        d.findViewById<View>(R.id.btn_water).performClick()
        waitUntil { toast() == "已记录：浇水" }
        // The records text must end with the new watering entry, not just contain one from
        // earlier.
        waitUntil { text(d, R.id.tv_records).endsWith("浇水") }

        val main = tab(launchMain(), R.id.tab_mine)
        // stat_care counts the single watering just logged.
        waitUntil { texts(main.findViewById(R.id.stat_care))[0] == "1" }
        assertEquals("今天已浇水", rows(tab(main, R.id.tab_discover), R.id.rv_plants, 1)[0][2])
        val agenda = Robolectric.buildActivity(CareAgendaActivity::class.java).setup().get()
        // The agenda fills in asynchronously, so the wait is for a third text to exist before
        // index 2, the care state, is read.
        waitUntil { texts(agenda.findViewById(R.id.rv_agenda)).size > 2 }
        assertEquals("已养护", texts(agenda.findViewById(R.id.rv_agenda))[2])
    }

    @Test
    fun statusChangeShowsOnTheMineListAndUnknownIdCloses() {
        login()
        val d = detail(addPlant("月季"))
        d.findViewById<View>(R.id.btn_status_sick).performClick()
        waitUntil { toast() == "已记录：状态变更" }
        val main = tab(launchMain(), R.id.tab_mine)
        assertEquals("生病", rows(main, R.id.rv_mine_plants, 1)[0][1])
        val dot = main.findViewById<RecyclerView>(R.id.rv_mine_plants).getChildAt(0).findViewById<View>(R.id.dot_status)
        // A sick plant's status dot is a GradientDrawable filled with the error colour.
        assertEquals(app.getColor(R.color.error), (dot.background as GradientDrawable).color!!.defaultColor)
        // Only one plant exists, so id 999 matches nothing and the detail page has to close
        // itself.
        val unknown = detail(999)
        waitUntil { unknown.isFinishing }
    }

    @Test
    fun plantWithoutCoverShowsTheLeafOnARowThatHeldACover() {
        login()
        // The first plant gets a cover URI pointing at a drawable inside the app.
        runBlocking { repo.addPlant(PlantEntity(name = "月季", coverUri = "android.resource://${app.packageName}/${R.drawable.ic_checked}")) }
        val rv = tab(launchMain(), R.id.tab_mine).findViewById<RecyclerView>(R.id.rv_mine_plants)
        fun cover() = rv.getChildAt(0).findViewById<ImageView>(R.id.iv_avatar).drawable
        // The loaded cover is told apart from the leaf placeholder by type: the cover here is not
        // a BitmapDrawable, while the leaf is.
        waitUntil { rv.childCount == 1 && cover() !is BitmapDrawable }
        // Pinned puts the new coverless plant at row 0, which showed 月季's cover until now. That
        // row must switch to the leaf rather than keep the old image.
        runBlocking { repo.addPlant(PlantEntity(name = "绿萝", pinned = true)) }
        waitUntil { rv.childCount == 2 && texts(rv.getChildAt(0))[0] == "绿萝" }
        waitUntil { cover() is BitmapDrawable }
    }

    @Test
    fun homeOpensOnTheSubTabItsShellNames() {
        // Shell layout names map to sub-tab indexes: square 0, circle 1, gallery 2, and any other
        // name 0.
        assertEquals(listOf(0, 1, 2, 0), listOf("square", "circle", "gallery", "other").map(HomeDiaryUi::defaultSubTab))
        val row = launchMain().findViewById<ViewGroup>(R.id.sub_tab_row)
        // The expected tab follows the layout named in the string resource, so the test holds for
        // whichever layout the build sets.
        val expected = HomeDiaryUi.defaultSubTab(app.getString(R.string.home_diary_layout))
        assertEquals(app.getColor(R.color.leaf), (row.getChildAt(expected) as TextView).currentTextColor)
        // Every other tab of 0..2 must use the muted ink colour, so only the default one is
        // highlighted.
        assertTrue((0..2).minus(expected).all { (row.getChildAt(it) as TextView).currentTextColor == app.getColor(R.color.ink_muted) })
    }
}
