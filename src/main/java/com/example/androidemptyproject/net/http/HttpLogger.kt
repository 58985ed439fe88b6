/*
 * Logs the method and URL before each request, then the status code and elapsed milliseconds after
 * it. A failure is logged and rethrown, so the chain behaves as it would without this interceptor.
 */
package com.example.androidemptyproject.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** 打印每个请求与其响应码、耗时；只在开启日志时由 [NetworkManager] 加入。 */
class HttpLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        val started = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Log.d(TAG, "<-- failed ${request.url}: $e")
            throw e
        }
        // The nanoTime difference is divided by 1,000,000 to get milliseconds; for example,
        // 250,000,000 ns becomes 250 ms.
        Log.d(TAG, "<-- ${response.code} ${request.url} (${(System.nanoTime() - started) / 1_000_000} ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
