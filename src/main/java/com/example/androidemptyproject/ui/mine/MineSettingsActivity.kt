/*
 * Settings screen. It edits the nickname and avatar in UserPrefs, opens AppConfig's links and
 * contact email in external apps through open(), and offers logout only when a user is logged in.
 * Every change is written straight to UserPrefs; nothing is returned to the caller.
 */
package com.example.androidemptyproject.ui.mine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.util.PlantImageStorage
import com.example.androidemptyproject.util.UserPrefs

/** 设置：昵称、头像、协议与联系方式、退出登录。 */
class MineSettingsActivity : AppCompatActivity() {

    /**
     * Registered in a field initializer, so the contract exists before the Activity starts. The
     * avatar is stored as a persisted copy when persistImage returns one, otherwise as the picked
     * content URI string.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        UserPrefs.setAvatar(PlantImageStorage.persistImage(this, uri) ?: uri.toString())
        Toast.makeText(this, "头像已更新", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_settings)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        val etNickname = findViewById<EditText>(R.id.et_nickname)
        etNickname.setText(UserPrefs.nickname)
        findViewById<View>(R.id.btn_save_nickname).setOnClickListener {
            // Saved after trimming; an empty nickname is saved as well.
            UserPrefs.nickname = etNickname.text.toString().trim()
            Toast.makeText(this, "昵称已保存", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.row_avatar).setOnClickListener { pickAvatar.launch("image/*") }

        // Each row opens its URL with ACTION_VIEW through open().
        mapOf(
            R.id.row_agreement to AppConfig.USER_AGREEMENT_URL,
            R.id.row_privacy to AppConfig.PRIVACY_POLICY_URL,
            R.id.row_about to AppConfig.ABOUT_US_URL,
            R.id.row_business to AppConfig.BUSINESS_COOPERATION_URL,
        ).forEach { (id, url) ->
            findViewById<View>(id).setOnClickListener { open(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        findViewById<TextView>(R.id.row_contact).apply {
            text = "联系我们：${AppConfig.CONTACT_EMAIL}"
            // ACTION_SENDTO with a mailto URI is matched only by apps that handle email.
            setOnClickListener { open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${AppConfig.CONTACT_EMAIL}"))) }
        }

        findViewById<View>(R.id.btn_logout).apply {
            // Login state is read once at creation, so the button's visibility does not change
            // while this screen stays open.
            visibility = if (UserPrefs.isLoggedIn()) View.VISIBLE else View.GONE
            setOnClickListener {
                // Logs out and closes the screen right away.
                UserPrefs.logout()
                finish()
            }
        }
    }

    /**
     * If no installed app can handle the intent, the ActivityNotFoundException becomes a toast
     * instead of a crash.
     */
    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "没有可打开的应用", Toast.LENGTH_SHORT).show()
        }
    }
}
