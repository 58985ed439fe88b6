/*
 * Declares the Retrofit endpoints and their DTOs. Every endpoint returns an ApiEnvelope, which
 * NetworkResult.of unwraps, so a response is usable only when its code passes
 * ApiConfig.isSuccessV2 and data is non-null. Paths are resolved against the base URL given to
 * NetworkManager.
 */
package com.example.androidemptyproject.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 服务端统一信封，code 用 [ApiConfig.isSuccessV2] 判定。 */
data class ApiEnvelope<T>(val code: Int?, val msg: String?, val data: T?)

data class FlowerArticleDto(val id: Int, val title: String, val coverUrl: String?)

data class FlowerArticlePageDto(val items: List<FlowerArticleDto>)

/**
 * coverUrl may be null or blank; ArticleDetailActivity loads a cover only when it is non-blank.
 */
data class FlowerArticleDetailDto(val id: Int, val title: String, val coverUrl: String?, val content: String?)

/** 种花日历的一行：某地区某月的播种 / 种植建议。 */
data class FlowerCalendarRowDto(
    val month: Int,
    val region: String,
    val flower: String?,
    val sowing: String?,
    val planting: String?
)

/**
 * Sent as the JSON body of auth/login after LoginActivity has checked the number's format.
 */
data class LoginRequest(val phone: String)

data class LoginDto(val token: String)

/** 花卉宝典（百科、养护文章、种花日历）。 */
interface FlowerBaodianService {
    /**
     * category and size go as query parameters, giving a URL such as
     * baodian/articles?category=...&size=10.
     */
    @GET("baodian/articles")
    suspend fun articles(@Query("category") category: String, @Query("size") size: Int): ApiEnvelope<FlowerArticlePageDto>

    /**
     * id is substituted into the path segment.
     */
    @GET("baodian/articles/{id}")
    suspend fun article(@Path("id") id: Int): ApiEnvelope<FlowerArticleDetailDto>

    @GET("baodian/calendar")
    suspend fun calendar(
        @Query("module") module: String,
        @Query("month") month: Int,
        @Query("region") region: String
    ): ApiEnvelope<List<FlowerCalendarRowDto>>
}

/** 手机号登录，换取访问令牌。 */
interface AuthService {
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<LoginDto>
}
