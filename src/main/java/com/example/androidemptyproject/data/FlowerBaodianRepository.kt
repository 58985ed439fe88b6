/*
 * Wraps each Baodian endpoint in NetworkResult.of, so callers receive Success or Failure and never
 * an ordinary exception. The Retrofit service is built lazily on first call, after App.onCreate
 * has run NetworkManager.init.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.net.api.FlowerBaodianService
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager

/** 花卉宝典内容：任何失败都以 [NetworkResult.Failure] 返回，不抛出。 */
class FlowerBaodianRepository {
    private val service by lazy { NetworkManager.createService<FlowerBaodianService>() }

    suspend fun articles(category: String, size: Int) = NetworkResult.of { service.articles(category, size) }

    suspend fun article(id: Int) = NetworkResult.of { service.article(id) }

    suspend fun calendar(module: String, month: Int, region: String) =
        NetworkResult.of { service.calendar(module, month, region) }
}
