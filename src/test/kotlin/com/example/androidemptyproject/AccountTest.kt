/*
 * Drives the Mine tab and the login, check-in, settings and messages screens through Robolectric
 * against the stub server. The test delivers login results by hand with receiveResult, taking the
 * place of the system. Check-in history is seeded by writing the preference set directly with
 * commit, so it is saved before the screen reads it.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.data.MineLevelHelper
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.mine.MessagesActivity
import com.example.androidemptyproject.ui.mine.MineSettingsActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.UserPrefs
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * One day in millis, used to build dates relative to now.
     */
    private val day = 86_400_000L

    /**
     * Opens the main screen on the Mine tab and lets its work settle.
     */
    private fun mine(): MainActivity = launchMain().also { it.openTab(R.id.tab_mine); idle() }

    /**
     * The first visible text of each of the three stat views: plants, care and streak.
     */
    private fun stats(main: MainActivity) = listOf(R.id.stat_plants, R.id.stat_care, R.id.stat_streak)
        .map { texts(main.findViewById(it)).first() }

    /**
     * Expects the last started activity to be the login screen, then types the phone and submits.
     */
    private fun signIn(main: MainActivity, phone: String): LoginActivity {
        val login = follow(main, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<View>(R.id.btn_login).performClick()
        return login
    }

    @Test
    fun loginFromMineRefusesABadPhoneThenSignsIn() {
        val main = mine()
        // When logged out, the level shows a dash and every stat is zero.
        assertTrue(main.findViewById<View>(R.id.content_logged_out).isShown)
        assertEquals("等级 Lv.-", text(main, R.id.tv_level))
        assertEquals(listOf("0", "0", "0"), stats(main))
        main.findViewById<View>(R.id.btn_login).performClick()
        // A five-digit number is refused with a toast, and no token is stored.
        assertEquals("请输入正确的 11 位手机号", signIn(main, "12345").let { toast() })
        assertFalse(UserPrefs.isLoggedIn())

        main.findViewById<View>(R.id.btn_login).performClick()
        val login = signIn(main, "13812345678")
        // Login finishes asynchronously, so the test waits before reading the result.
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Hands the login result back to the main screen, as the system would.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
        idle()
        // With no nickname set, the masked phone is shown.
        assertEquals("138****5678", text(main, R.id.tv_nickname))
        assertEquals("等级 Lv.1", text(main, R.id.tv_level))
        assertTrue(main.findViewById<View>(R.id.content_logged_in).isShown)
    }

    @Test
    fun composeWhenLoggedOutGoesThroughLoginToTheEditor() {
        val main = launchMain()
        // Composing while logged out goes to login first; after a successful result the editor
        // opens.
        main.findViewById<View>(R.id.fab_compose).performClick()
        val login = signIn(main, "13812345678")
        waitUntil { login.isFinishing }
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
        follow(main, WriteDiaryActivity::class.java)
    }

    @Test
    fun checkInDialogChecksInOncePerDayAndTheStreakGrows() {
        // Yesterday's key, in the same yyyyMMdd form that FeaturePrefs writes.
        val yesterday = SimpleDateFormat("yyyyMMdd", Locale.US).format(System.currentTimeMillis() - day)
        app.getSharedPreferences("feature_prefs", 0).edit().putStringSet("checkin_days", setOf(yesterday)).commit()
        login()
        val main = mine()
        main.findViewById<View>(R.id.btn_checkin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val row = dialog.findViewById<LinearLayout>(R.id.checkin_days_row)
        // The strip holds seven days.
        assertEquals(7, row.childCount)
        val button = dialog.findViewById<View>(R.id.btn_dialog_checkin)
        button.performClick()
        // Yesterday plus today gives a streak of two.
        assertEquals("签到成功，已连续签到 2 天", toast())
        // Children 4 to 6 are the last three days, oldest first: two days ago unchecked, yesterday
        // and today checked.
        assertEquals(listOf(false, true, true), (4..6).map { row.getChildAt(it).findViewById<View>(R.id.iv_checked).isShown })
        assertFalse(button.isEnabled)
        ShadowToast.reset()
        // A second press after the reset shows no toast, so check-in happens once per day.
        button.performClick()
        assertNull(toast())
        assertEquals("2", stats(main)[2])
    }

    @Test
    fun checkInStreakRestartsAfterAMissedDay() {
        val twoDaysAgo = SimpleDateFormat("yyyyMMdd", Locale.US).format(System.currentTimeMillis() - 2 * day)
        app.getSharedPreferences("feature_prefs", 0).edit().putStringSet("checkin_days", setOf(twoDaysAgo)).commit()
        // Only two days ago is checked, so the missing yesterday ends the chain and the streak is
        // 0.
        assertEquals(0, FeaturePrefs.checkInStreak)
        assertEquals(1, FeaturePrefs.performCheckIn())
        // Checking in twice on the same day leaves the streak at one.
        assertEquals(1, FeaturePrefs.performCheckIn())
    }

    @Test
    fun settingsChangeWhatMineShowsOpenLinksAndLogOut() {
        login()
        val main = mine()
        main.findViewById<View>(R.id.btn_settings).performClick()
        val settings = follow(main, MineSettingsActivity::class.java)
        settings.findViewById<EditText>(R.id.et_nickname).setText("花友")
        settings.findViewById<View>(R.id.btn_save_nickname).performClick()
        val picked = Uri.parse("content://media/photo/2")
        // Gives the picked content URI a one-byte stream so the avatar copy can read it.
        shadowOf(app.contentResolver).registerInputStream(picked, byteArrayOf(7).inputStream())
        settings.findViewById<View>(R.id.row_avatar).performClick()
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The avatar is stored as the file URI of the private copy, not the content URI.
        assertTrue(UserPrefs.getAvatar().startsWith("file:"))
        settings.findViewById<View>(R.id.row_privacy).performClick()
        assertEquals(AppConfig.PRIVACY_POLICY_URL, shadowOf(settings).nextStartedActivity.dataString)
        // A newly launched Mine tab shows the saved nickname.
        assertEquals("花友", text(mine(), R.id.tv_nickname))

        settings.findViewById<View>(R.id.btn_logout).performClick()
        // Logout closes settings, and the Mine tab goes back to the logged-out view with zero
        // stats.
        assertTrue(settings.isFinishing)
        val after = mine()
        assertTrue(after.findViewById<View>(R.id.content_logged_out).isShown)
        assertEquals(listOf("0", "0", "0"), stats(after))
    }

    @Test
    fun messagesListOverduePlantsElseTheEmptyText() {
        fun open() = Robolectric.buildActivity(MessagesActivity::class.java).setup().get().also { idle() }
        assertTrue(open().findViewById<View>(R.id.tv_empty).isShown)
        // Five days since care with the default three-day interval is two days overdue. The plant
        // watered now is not overdue, so only one message is listed.
        addPlant("干了", lastCareAt = System.currentTimeMillis() - 5 * day)
        addPlant("刚浇", lastCareAt = System.currentTimeMillis())
        val list = open().findViewById<ListView>(R.id.lv_messages)
        waitUntil { list.adapter?.count == 1 }
        assertTrue(list.adapter.getItem(0).toString().startsWith("干了"))
    }

    @Test
    fun phoneMaskAndLevelRule() {
        assertEquals(listOf("138****5678", "12345"), listOf("13812345678", "12345").map(UserPrefs::maskPhone))
        // Pins computeLevel to levels 1, 2 and 3 for three input triples.
        assertEquals(listOf(1, 2, 3), listOf(Triple(0, 0, 9), Triple(3, 2, 5), Triple(10, 5, 0)).map { MineLevelHelper.computeLevel(it.first, it.second, it.third) })
    }
}
