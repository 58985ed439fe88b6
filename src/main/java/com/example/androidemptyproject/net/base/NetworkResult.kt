/*
 * Turns an envelope-returning call into Success or Failure. Ordinary exceptions never escape, but
 * cancellation still does.
 */
package com.example.androidemptyproject.net.base

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.api.ApiEnvelope
import kotlinx.coroutines.CancellationException

/** 一次网络请求的结果。 */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()
    data class Failure(val message: String) : NetworkResult<Nothing>()

    companion object {
        /**
         * 发起请求并拆信封：code 按 [ApiConfig.isSuccessV2] 判定；连接失败、HTTP 错误、非成功 code
         * 或缺少 data 都成为 [Failure]。
         */
        suspend fun <T> of(call: suspend () -> ApiEnvelope<T>): NetworkResult<T> = try {
            // Connection errors and HTTP errors thrown here fall into the generic catch below.
            val envelope = call()
            val data = envelope.data
            if (ApiConfig.isSuccessV2(envelope.code) && data != null) Success(data)
            else Failure(envelope.msg ?: "请求失败（code=${envelope.code}）")
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's scope, for example when an Activity is
            // destroyed, stops the coroutine instead of producing a Failure.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's simple class name when it has no message.
            Failure(e.message ?: e.javaClass.simpleName)
        }
    }
}
