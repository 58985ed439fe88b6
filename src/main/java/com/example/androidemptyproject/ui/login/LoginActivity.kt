/*
 * Validates a phone number, then sends it to AuthService.login inside lifecycleScope. A successful
 * result stores the phone and token in UserPrefs and closes with RESULT_OK; a failure shows a
 * toast and keeps the screen open.
 */
package com.example.androidemptyproject.ui.login

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.net.api.AuthService
import com.example.androidemptyproject.net.api.LoginRequest
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.util.UserPrefs
import kotlinx.coroutines.launch

/** 手机号登录：成功后保存手机号与令牌，返回 RESULT_OK。 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val etPhone = findViewById<EditText>(R.id.et_phone)
        val btnLogin = findViewById<View>(R.id.btn_login)
        btnLogin.setOnClickListener {
            // Trimmed first, so surrounding spaces do not fail the check.
            val phone = etPhone.text.toString().trim()
            // matches needs the whole string to fit: a 1 followed by ten digits. Inner spaces,
            // dashes or a country prefix fail.
            if (!PHONE.matches(phone)) {
                Toast.makeText(this, "请输入正确的 11 位手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the request is in flight so repeated taps cannot start parallel
            // logins. It is re-enabled before branching, so both outcomes allow another try.
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                // The service is created on each tap through NetworkManager, and any failure comes
                // back as NetworkResult.Failure.
                val result = NetworkResult.of { NetworkManager.createService<AuthService>().login(LoginRequest(phone)) }
                btnLogin.isEnabled = true
                when (result) {
                    is NetworkResult.Success -> {
                        // The credentials are saved before RESULT_OK, so the caller already sees
                        // the logged-in state when it resumes.
                        UserPrefs.login(phone, result.data.token)
                        setResult(RESULT_OK)
                        finish()
                    }
                    is NetworkResult.Failure ->
                        Toast.makeText(this@LoginActivity, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private companion object {
        val PHONE = Regex("1\\d{10}")
    }
}
