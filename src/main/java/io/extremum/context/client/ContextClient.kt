/*
 * Wraps an HTTP context service that holds keys in a fast and a big store, offering list, read,
 * write and delete as suspend functions and as CompletableFuture variants. Every public call goes
 * through one of four private helpers, which build a relative URI, attach headers through
 * addHeaders and pass the request to RequestExecutor. Extra headers come from the HeadersHolder
 * thread-local, falling back to the configured map when it is unset. The future variants carry the
 * caller's thread-local value into their coroutine so that requests run on Dispatchers.Default
 * still see it.
 */
package io.extremum.context.client

import io.extremum.model.tools.api.RequestExecutor
import io.extremum.model.tools.api.StringUtils
import io.extremum.model.tools.api.StringUtils.fillArgs
import io.extremum.sharedmodels.dto.ObjectMetadata
import io.extremum.sharedmodels.dto.Pagination
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.future.future
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.reactive.function.client.WebClient

/**
 * By default webClient is created from uri + path, so relative paths such as "/context/fast/%s"
 * resolve under that base. The headers map is empty when the property is absent, because the SpEL
 * default "{:}" is an empty map.
 */
@Component
class ContextClient(
    @Value("\${extremum.context.client.uri}")
    private val uri: String,
    @Value("\${extremum.context.client.path}")
    private val path: String,
    @Value("\${extremum.context.client.xAppId}")
    private val xAppId: String,
    @Value("#{\${extremum.context.client.headers:{:}}}")
    private val headers: Map<String, String> = emptyMap(),
    private val webClient: WebClient = WebClient.create(uri + path)
) {
    init {
        // This sets the thread-local only on the thread that constructs the bean.
        updateHeaders(headers)
    }

    final fun updateHeaders(headers: Map<String, String>) {
        // Headers live in a thread-local, so this call replaces the set for the calling thread
        // only, not for the whole client; threads that never call it send the configured headers.
        HeadersHolder.headers.set(headers)
    }

    suspend fun getKeysFromFastContext(
        limit: Int? = null,
        offset: Int? = null,
        prefix: String? = null
    ): Pair<List<ObjectMetadata>, Pagination> = getKeys("/context/fast", limit, offset, prefix)

    suspend fun getKeyFromFastContext(key: String) = getKey("/context/fast/%s", key)

    /**
     * Only the fast store accepts an expiry; the big-store post has no such parameter.
     */
    suspend fun postKeyToFastContext(key: String, body: ByteArray, expire: String? = null) =
        postKey("/context/fast/%s", key, body, expire)

    suspend fun deleteKeyFromFastContext(key: String) = deleteKey("/context/fast/%s", key)

    suspend fun getKeysFromBigContext(
        limit: Int? = null,
        offset: Int? = null,
        prefix: String? = null
    ): Pair<List<ObjectMetadata>, Pagination> = getKeys("/context/big", limit, offset, prefix)

    suspend fun getKeyFromBigContext(key: String) = getKey("/context/big/%s", key)

    suspend fun postKeyToBigContext(key: String, body: ByteArray) = postKey("/context/big/%s", key, body)

    suspend fun deleteKeyFromBigContext(key: String) = deleteKey("/context/big/%s", key)

    /**
     * Each call creates a fresh scope that no client-owned Job tracks. The returned future
     * completes with the suspend result or fails with its exception.
     */
    fun getKeysFromFastContextF(
        limit: Int? = null,
        offset: Int? = null,
        prefix: String? = null
    ) = CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        getKeysFromFastContext(limit, offset, prefix)
    }

    fun getKeyFromFastContextF(key: String) = CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        getKeyFromFastContext(key)
    }

    /**
     * This variant takes no expiry, so the key is written without one.
     */
    fun postKeyToFastContextF(key: String, body: ByteArray) =
            CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        postKeyToFastContext(key, body)
    }

    fun deleteKeyFromFastContextF(key: String) = CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        deleteKeyFromFastContext(key)
    }

    fun getKeysFromBigContextF(
        limit: Int? = null,
        offset: Int? = null,
        prefix: String? = null
    ) = CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        getKeysFromBigContext(limit, offset, prefix)
    }

    fun getKeyFromBigContextF(key: String) = CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        getKeyFromBigContext(key)
    }

    fun postKeyToBigContextF(key: String, body: ByteArray) =
        CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        postKeyToBigContext(key, body)
    }

    fun deleteKeyFromBigContextF(key: String) =
        CoroutineScope(Dispatchers.Default + headersAsContextElement()).future {
        deleteKeyFromBigContext(key)
    }

    private suspend fun getKeys(
        path: String,
        limit: Int? = null,
        offset: Int? = null,
        prefix: String? = null
    ): Pair<List<ObjectMetadata>, Pagination> {
        // The query built from limit, offset and prefix is joined to the path with "?", and the
        // resulting relative URI gets the headers.
        val request = StringUtils.buildApiParams("limit" to limit, "offset" to offset, "prefix" to prefix)
            .let { "$path?$it" }
            .let { webClient.get().uri(it) }.addHeaders()
        // The response is read as a list of ObjectMetadata plus its Pagination, returned together
        // as a Pair.
        return RequestExecutor.requestWithPagination(ObjectMetadata::class.java, request)
    }

    /**
     * fillArgs puts the key into the %s slot, and the stored value comes back as a plain String.
     */
    private suspend fun getKey(path: String, key: String) =
        RequestExecutor.request(String::class.java, webClient.get().uri(path.fillArgs(key)).addHeaders())

    private suspend fun postKey(path: String, key: String, body: ByteArray, expire: String? = null) {
        // Validation runs before any request is built.
        expire?.let { StringUtils.validateExpiration(it) }

        val spec = webClient.post()
            .uri(path.fillArgs(key) + "?" + StringUtils.buildApiParams("expire" to expire))
            .bodyValue(body)

        // The response body is not returned, so postKey yields Unit.
        RequestExecutor.requestRaw(spec.addHeaders())
    }

    private suspend fun deleteKey(path: String, key: String) {
        RequestExecutor.requestRaw(webClient.delete().uri(path.fillArgs(key)).addHeaders())
    }

    // Adds the application id header and the current thread's headers, else the configured ones
    private fun <T : WebClient.RequestHeadersSpec<T>> WebClient.RequestHeadersSpec<T>.addHeaders(): WebClient.RequestHeadersSpec<T> {
        // header() adds a value rather than replacing one, so a configured entry named x-app-id
        // would be sent alongside this one.
        header(X_APP_ID_HEADER, xAppId)
        (HeadersHolder.headers.get() ?: headers).forEach { (name, value) -> header(name, value) }
        return this
    }

    private companion object {
        const val X_APP_ID_HEADER = "x-app-id"

        /**
         * The value is read on the calling thread when the F method runs. The element then
         * installs it on whichever thread resumes the coroutine; a null means addHeaders falls
         * back to the configured map.
         */
        fun headersAsContextElement() = HeadersHolder.headers.asContextElement(HeadersHolder.headers.get())
    }
}
