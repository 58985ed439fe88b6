package com.example.androidemptyproject.net.api

/**
 * 接口常量配置类
 *
 * 统一管理网络请求相关的常量：baseUrl、请求头 key、超时时间、code 约定。
 * 所有 Service 接口路径直接在接口上声明（相对路径，相对 baseUrl）。
 *
 * 约定：
 * - Authorization header 格式：`Bearer {accessToken}`
 */
object ApiConfig {

    /** 默认基地址 */
    const val BASE_URL = "https://app.plantcare.example/api/"

    /** debug 包基地址 */
    const val DEBUG_BASE_URL = "https://app.plantcare.example/api/"

    /** release 包基地址 */
    const val RELEASE_BASE_URL = "https://app.plantcare.example/api/"

    /**
     * 根据 buildType 返回当前应使用的 baseUrl。
     */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    // ---------- 请求头 ----------
    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"
    const val HEADER_PACKAGE_NAME = "X-Package-Name"

    /** 默认 UA */
    const val USER_AGENT_DEFAULT =
        "AndroidEmptyProject/1.0 (com.eldercare.plantcare; Android)"

    /**
     * The trailing space is part of the prefix. The interceptor appends the token directly, so
     * token "abc" becomes "Bearer abc".
     */
    const val BEARER_PREFIX = "Bearer "

    // ---------- 超时（秒） ----------
    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
    /**
     * This caps the whole call, including connect, write and read. A call is therefore bounded at
     * 30 s, even though 10 + 15 + 15 = 40.
     */
    const val CALL_TIMEOUT_SECONDS = 30L

    // ---------- 响应 code 约定 ----------
    /**
     * 信封 code 约定：
     * - code=0 / 1 / 200：均表示成功
     */
    const val CODE_SUCCESS_V2 = 1
    /**
     * isSuccessV2 accepts 0, 1 and 200, while isSuccessV2Strict accepts only 1. A null code fails
     * both.
     */
    const val CODE_SUCCESS = 0
    const val CODE_HTTP_OK = 200

    /** 判断一个 code 是否为 success（容错 0 / 1 / 200 三种） */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /** 严格判定：仅 code==1 视为成功 */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2
}
