/*
 * Exercises the on-device store through the screens and GardenLocalApi: writing and viewing
 * diaries, the gallery sub-tab, the seven-day care agenda and the watering arithmetic. Data is
 * seeded through the repository or addPlant and read back through the same repository, so each
 * test checks both what is stored and what the screens show.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.GardenLocalApi
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.ui.care.CareAgendaActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class LocalStoreTest : AppTest() {
    /**
     * Takes the first emission of the diary flow, which is the current list.
     */
    private fun diaries() = runBlocking { repo.observeDiaries().first() }

    @Test
    fun writeDiaryRefusesAnEmptyTitleThenSavesStatusAndPhoto() {
        val a = Robolectric.buildActivity(WriteDiaryActivity::class.java).setup().get()
        // Saving with an empty title is refused with a toast and stores nothing.
        a.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写标题", toast())
        assertTrue(diaries().isEmpty())

        // Fills in title and content; the first status chip is checked next, which is stored as
        // bloom.
        a.findViewById<EditText>(R.id.et_title).setText("开花了")
        a.findViewById<EditText>(R.id.et_content).setText("第一朵")
        (a.findViewById<ChipGroup>(R.id.chip_status).getChildAt(0) as Chip).isChecked = true
        val picked = Uri.parse("content://media/photo/1")
        // Registers a three-byte stream for the picked URI so the copy can be compared byte for
        // byte.
        shadowOf(app.contentResolver).registerInputStream(picked, byteArrayOf(1, 2, 3).inputStream())
        a.findViewById<View>(R.id.photo_card).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Pressing save twice must still leave exactly one diary, as single() below checks.
        a.findViewById<View>(R.id.btn_save).run { performClick(); performClick() }
        waitUntil { a.isFinishing }
        assertEquals(app.getString(R.string.diary_saved_toast), toast())
        val d = diaries().single()
        assertEquals(listOf("开花了", "第一朵", "bloom"), listOf(d.title, d.content, d.plantStatus))
        // The stored image URI points at a private copy holding the same bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(Uri.parse(d.imageUri).path!!).readBytes())
    }

    @Test
    fun diaryDetailShowsADiaryAndClosesWithoutOne() {
        val at = System.currentTimeMillis()
        val id = runBlocking {
            // Blank content and the new_leaf status exercise the detail screen's fallbacks.
            repo.addDiary(DiaryEntity(title = "新叶", content = " ", imageUri = "file:///x.jpg", plantStatus = "new_leaf", createdAt = at))
        }
        fun open(id: Long?) = Robolectric.buildActivity(
            DiaryDetailActivity::class.java,
            Intent(app, DiaryDetailActivity::class.java).apply { id?.let { putExtra("diary_id", it) } }
        ).setup().get()
        val d = open(id)
        waitUntil { text(d, R.id.tv_title).isNotEmpty() }
        // Blank content shows a dash, new_leaf shows its label, and the time uses the
        // device-locale pattern.
        assertEquals(
            listOf("新叶", "—", "长新叶", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(at))),
            listOf(R.id.tv_title, R.id.tv_content, R.id.tv_status, R.id.tv_time).map { text(d, it) }
        )
        assertTrue(d.findViewById<View>(R.id.iv_cover).isShown)
        // Without an id, the detail screen finishes at once.
        assertTrue(open(null).isFinishing)
        // An id that does not exist finishes the screen with a not-found toast.
        val unknown = open(id + 100)
        waitUntil { unknown.isFinishing }
        assertEquals(app.getString(R.string.diary_not_found), toast())
    }

    @Test
    fun gallerySubTabListsDiariesNewestFirst() {
        val main = launchMain()
        val rv = main.findViewById<RecyclerView>(R.id.rv_feed)
        // The home feed's three articles must be loaded before switching tabs.
        waitUntil { rv.childCount == 3 }
        // Goes to the first sub-tab and then the third, which is the diary gallery.
        main.findViewById<ViewGroup>(R.id.sub_tab_row).run { getChildAt(0).performClick(); getChildAt(2).performClick() }
        runBlocking { FlowerBaodianRepository().articles("wiki", 1) }
        idle()
        // With no diaries, the gallery shows its empty text and hides the list.
        assertTrue(main.findViewById<View>(R.id.tv_gallery_empty).isShown)
        assertFalse(rv.isShown)
        runBlocking {
            // createdAt 2000 is newer than 1000, so 新 is listed first.
            repo.addDiary(DiaryEntity(title = "旧", createdAt = 1_000))
            repo.addDiary(DiaryEntity(title = "新", createdAt = 2_000))
        }
        waitUntil { rv.childCount == 2 }
        assertEquals(listOf("新", "旧"), (0..1).map { texts(rv.getChildAt(it)).first() })
        assertFalse(main.findViewById<View>(R.id.tv_gallery_empty).isShown)
        rv.getChildAt(0).performClick()
        // Tapping a gallery row opens the diary detail.
        follow(main, DiaryDetailActivity::class.java)
    }

    /**
     * A tall screen lets the agenda lay out enough rows for texts(rv) to reach the third day.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun careAgendaShowsSevenDaysWithEachPlantsHint() {
        val rose = addPlant("月季", interval = 2)
        addPlant("绿萝")
        // Watering the rose today moves its next due day two days out.
        runBlocking { GardenLocalApi(app).recordWater(rose) }
        val a = Robolectric.buildActivity(CareAgendaActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_agenda)
        waitUntil { rv.childCount > 0 }
        // Seven days, each with a header row plus two plant rows.
        assertEquals(7 * 3, rv.adapter!!.itemCount)
        val day = SimpleDateFormat("MM-dd E", Locale.CHINA)
        val now = System.currentTimeMillis()
        // Each day gives five texts: the date header, then name and hint for each plant. The rose
        // is done today and optional tomorrow, and the plant never cared for is due.
        assertEquals(
            listOf(day.format(now), "月季", "已养护", "绿萝", "待养护 · 建议浇水", day.format(now + 86_400_000L), "月季", "可选 · 观察状态"),
            texts(rv).take(8)
        )
        // Index 12 is the rose's hint on day two (header at 10, name at 11), when its two-day
        // interval comes round again.
        assertEquals("待养护 · 建议浇水", texts(rv)[12])
    }

    @Test
    fun gardenLocalApiWorksOnTheStore() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Five days ago with a three-day interval gives -2, two days ago gives 1, and never cared
        // for gives 0.
        val dry = addPlant("干了", lastCareAt = now - 5 * day)
        val soon = addPlant("快了", lastCareAt = now - 2 * day)
        addPlant("新的")
        val api = GardenLocalApi(app)
        runBlocking {
            // Only the plant with a negative count is overdue.
            assertEquals(listOf("干了"), api.fetchOverdue().map { it.name })
            // Due within one day means 0..1, so it lists 快了 (1) and 新的 (0), in the order the store
            // returns them.
            assertEquals(listOf("快了", "新的"), api.fetchDueNextDays(1).map { it.name })
            assertEquals(listOf(-2, 1, 0), api.observePlantList().map(api::daysUntilWater))
            assertEquals(listOf(true, false, true), api.fetchPlants().map(api::isWaterDue))
            api.recordWater(dry)
            api.recordWater(dry)
            // Watering twice on the same day still gives one id.
            assertEquals(setOf(dry), api.todayWateredPlantIds())
            // The plant was watered today, so the full three-day interval remains.
            assertEquals(3, api.daysUntilWater(api.fetchPlants().first { it.id == dry }))
        }
        // Guard state is separate from watering and starts unset.
        assertFalse(api.isGuardDone(soon))
        api.markGuardDone(soon)
        assertTrue(api.isGuardDone(soon))
    }
}
