/*
 * Adds common headers to every request that passes through the OkHttp client. It sets the user
 * agent and the package name, and it adds a bearer Authorization header only when a non-empty
 * access token exists.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 统一请求头 Interceptor
 *
 * 每个请求自动注入：
 * - User-Agent：区分客户端类型与版本
 * - X-Package-Name：applicationId，便于后端识别包
 * - Authorization：若 [UserPrefs.getAccessToken] 返回非空，注入 `Bearer {accessToken}`
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder().apply {
            header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
            header(ApiConfig.HEADER_PACKAGE_NAME, AppConfig.PACKAGE_NAME)
            // The token is read again for each request, so a login or logout applies to the next
            // call without rebuilding the client. A null or empty token leaves Authorization
            // unset, and header() replaces any value of the same name already on the request.
            UserPrefs.getAccessToken()?.takeIf { it.isNotEmpty() }?.let {
                header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + it)
            }
        }
        // Only the rebuilt request goes down the chain, and the original is discarded.
        return chain.proceed(builder.build())
    }
}
