/*
 * Builds one shared OkHttpClient, Retrofit and lenient Gson on the first init call and hands out
 * Retrofit service proxies from them. createService and gson throw until init has finished, and
 * init is synchronized and runs only once.
 */
package com.example.androidemptyproject.net.http

import android.content.Context
import com.example.androidemptyproject.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络管理器
 *
 * 用法：
 * 1. 在 [android.app.Application.onCreate] 中调用 [init]
 * 2. 使用 `NetworkManager.createService<XxxService>()` 获取 Service 实例
 *
 * 内置能力：
 * - 可选的 debug 日志拦截器（[HttpLogger]）
 * - 统一 User-Agent / X-Package-Name / Authorization 注入（[CommonHeaderInterceptor]）
 * - Gson 反序列化（宽松模式）
 */
object NetworkManager {

    /**
     * Volatile lets createService and gson read the flag without locking and still see the true
     * value that init writes last.
     */
    @Volatile
    private var initialized: Boolean = false
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    /**
     * 初始化网络层。
     *
     * @param context Application 上下文
     * @param baseUrl 接口基地址，建议结尾带 "/"
     * @param enableLog 是否打印请求/响应日志（debug 模式建议 true，release 建议 false）
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        // Later calls return at once, even with a different baseUrl or enableLog, so the first
        // configuration stays in effect.
        if (initialized) return

        gson = GsonBuilder().setLenient().create()

        val interceptors = mutableListOf<Interceptor>()
        // Interceptors run in the order they are added. The logger therefore gets each request
        // before CommonHeaderInterceptor has added its headers.
        if (enableLog) interceptors.add(HttpLogger())
        interceptors.add(CommonHeaderInterceptor())

        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .apply {
                interceptors.forEach { addInterceptor(it) }
            }
            .build()

        // Retrofit rejects a baseUrl whose path does not end in "/". That exception leaves
        // initialized false, so init can be called again.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // The flag is set only after all three fields are assigned, so readers never see it true
        // with an uninitialised lateinit field.
        initialized = true
    }

    /**
     * 创建 Service 接口实例。
     *
     * 示例：
     * `NetworkManager.createService<ExampleService>()`
     */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /**
     * 通过 Class 创建 Service 实例。
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // Before init this check throws IllegalStateException instead of an uninitialised-lateinit
        // error.
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /**
     * 重置内部状态，**仅供单元测试使用**。
     *
     * 正常运行时不应调用，避免打破初始化保护。
     */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared, and the next init rebuilds all three fields.
        initialized = false
    }

    /** 获取 Gson 实例，便于其它层复用 */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
