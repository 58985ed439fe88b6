/*
 * Sets up process-wide state once at launch. Both preference stores are initialised before the
 * network layer. The base URL comes from the plantcare.baseUrl system property when it is set,
 * otherwise from ApiConfig using the debuggable flag.
 */
package com.example.androidemptyproject

import android.app.Application
import android.content.pm.ApplicationInfo
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.UserPrefs

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        UserPrefs.init(this)
        FeaturePrefs.init(this)
        // The debuggable flag picks the default base URL and also switches HTTP logging on or off,
        // so both follow the build's debuggable setting.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        NetworkManager.init(
            this,
            baseUrl = System.getProperty(BASE_URL_PROPERTY) ?: ApiConfig.currentBaseUrl(debuggable),
            enableLog = debuggable
        )
    }

    companion object {
        /** 系统属性：覆盖接口基地址（本机替身服务器等），未设置时按 buildType 取 [ApiConfig]。 */
        const val BASE_URL_PROPERTY = "plantcare.baseUrl"
    }
}
