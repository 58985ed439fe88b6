/*
 * Checks the content side of the app against the stub server: the home feed and its categories,
 * article detail, failure toasts, the monthly banner, the calendar jump into the encyclopedia tab,
 * request headers, and which envelope codes count as success. The current month is computed once,
 * so expectations follow the date the tests run.
 */
package com.example.androidemptyproject

import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.main.BaodianFragment
import com.example.androidemptyproject.ui.main.MainActivity
import java.net.ServerSocket
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ContentTest : AppTest() {
    /**
     * Calendar months are zero-based, so one is added.
     */
    private val month = Calendar.getInstance().get(Calendar.MONTH) + 1

    private fun feedTitles(main: MainActivity): List<String> {
        val rv = main.findViewById<RecyclerView>(R.id.rv_feed)
        // Reads only the rows the RecyclerView has attached.
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    /**
     * Clicks the i-th child of the sub-tab row; index 1 is the second category.
     */
    private fun subTab(main: MainActivity, i: Int) =
        main.findViewById<android.view.ViewGroup>(R.id.sub_tab_row).getChildAt(i).performClick()

    @Test
    fun homeFeedListsEachCategoryAndOpensAnArticle() {
        val main = launchMain()
        waitUntil { feedTitles(main).isNotEmpty() }
        // The default category lists three articles from the stub.
        assertEquals(listOf("月季：花中皇后", "绿萝为什么好养", "多肉植物入门"), feedTitles(main))
        subTab(main, 1)
        waitUntil { feedTitles(main).size == 2 }
        assertEquals(listOf("冬季浇水的三个要点", "如何给盆栽施肥"), feedTitles(main))

        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.isRefreshing = true
        // The refresh listener is private, so it is called through reflection, as a swipe gesture
        // would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing ends when the reload finishes, and the second category still has two items.
        waitUntil { !swipe.isRefreshing }
        assertEquals(2, feedTitles(main).size)

        // The first row of the second category opens its article.
        main.findViewById<RecyclerView>(R.id.rv_feed).getChildAt(0).performClick()
        val detail = follow(main, ArticleDetailActivity::class.java)
        waitUntil { text(detail, R.id.tv_title).isNotEmpty() }
        assertEquals("冬季浇水的三个要点", text(detail, R.id.tv_title))
        assertTrue(text(detail, R.id.tv_content).startsWith("冬季少浇水"))
    }

    @Test
    fun unknownArticleShowsTheFailure() {
        // The stub has no article with this id.
        val detail = Robolectric.buildActivity(
            ArticleDetailActivity::class.java,
            android.content.Intent(app, ArticleDetailActivity::class.java).putExtra("article_id", 999)
        ).setup().get()
        waitUntil { toast() != null }
        // The failure message goes to both a toast and the content view.
        assertEquals("文章不存在", toast())
        assertEquals("文章不存在", text(detail, R.id.tv_content))
    }

    @Test
    fun serverDownShowsTheFailureInAToast() {
        // Binds a free port and closes it at once, so a connection there is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        NetworkManager.resetForTest()
        NetworkManager.init(app, "http://127.0.0.1:$closedPort/api/")
        // Reset and init run in finally, so later tests go back to the stub server even if this
        // one fails.
        try {
            launchMain()
            waitUntil { toast() != null }
            // The failure text names the unreachable host.
            assertTrue(toast()!!, toast()!!.contains("127.0.0.1"))
        } finally {
            NetworkManager.resetForTest()
            NetworkManager.init(app, server.baseUrl)
        }
    }

    @Test
    fun bannerShowsThisMonthsGuideAndStaysClosed() {
        var main = launchMain()
        waitUntil { text(main, R.id.tv_banner_title) == "${month}月华北种花指南" }
        // Reads the same calendar row directly, so the banner body is checked against the stub's
        // own data.
        val row = runBlocking { FlowerBaodianRepository().calendar("flower_calendar", month, "华北") }
        // The banner uses the sowing text and falls back to planting when sowing is null.
        val expected = (row as NetworkResult.Success).data.single().let { it.sowing ?: it.planting }
        assertEquals(expected, text(main, R.id.tv_banner_body))
        main.findViewById<android.view.View>(R.id.btn_banner_close).performClick()
        // A fresh launch still keeps the banner closed.
        main = launchMain()
        assertFalse(main.findViewById<android.view.View>(R.id.banner_card).isShown)
    }

    @Test
    fun calendarButtonOpensTheEncyclopediaOnThisMonth() {
        val main = launchMain()
        main.findViewById<android.view.View>(R.id.btn_calendar).performClick()
        idle()
        // The button switches the bottom navigation to the category tab.
        assertEquals(R.id.tab_category, main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav).selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_container) is BaodianFragment)
        val list = main.findViewById<ListView>(R.id.lv_rows)
        waitUntil { list.adapter != null }
        // This month and region give one calendar row.
        assertEquals(1, list.adapter.count)
        assertEquals("${month}月华北种花日历", text(main, R.id.tv_title))
    }

    @Test
    fun requestsCarryCommonHeadersAndTheTokenOnlyWhenStored() {
        runBlocking { FlowerBaodianRepository().articles("wiki", 1) }
        assertEquals(ApiConfig.USER_AGENT_DEFAULT, server.lastHeaders["user-agent"])
        assertEquals("com.eldercare.plantcare", server.lastHeaders["x-package-name"])
        // No authorization header is sent before a token is stored.
        assertNull(server.lastHeaders["authorization"])
        login()
        runBlocking { FlowerBaodianRepository().articles("wiki", 1) }
        // After login, the stored token is sent as a bearer token.
        assertEquals("Bearer token-1", server.lastHeaders["authorization"])
    }

    @Test
    fun envelopeCodesZeroOneAnd200AreSuccess() {
        // Codes 0, 1 and 200 count as success; 404 and a missing code do not.
        assertEquals(listOf(true, true, true, false, false), listOf(0, 1, 200, 404, null).map(ApiConfig::isSuccessV2))
    }
}
