/*
 * Stores the signed-in account in shared preferences, and init must run first because prefs is
 * lateinit. Being logged in means only that a non-empty token is stored. Logout clears every key,
 * including nickname and avatar.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/** 账号信息（手机号、令牌、昵称、头像），由 App 初始化。 */
object UserPrefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    }

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    fun getAccessToken(): String? = prefs.getString(KEY_TOKEN, null)

    var userPhone: String
        get() = prefs.getString(KEY_PHONE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PHONE, value).apply()

    var nickname: String
        get() = prefs.getString(KEY_NICKNAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_NICKNAME, value).apply()

    fun getAvatar(): String = prefs.getString(KEY_AVATAR, "").orEmpty()

    fun setAvatar(uri: String) = prefs.edit().putString(KEY_AVATAR, uri).apply()

    /**
     * Writes phone and token in one edit and leaves the nickname unchanged.
     */
    fun login(phone: String, token: String) =
        prefs.edit().putString(KEY_PHONE, phone).putString(KEY_TOKEN, token).apply()

    fun logout() = prefs.edit().clear().apply()

    /** 138****5678：隐去中间四位；不足 7 位原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    private const val KEY_TOKEN = "access_token"
    private const val KEY_PHONE = "phone"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR = "avatar"
}
