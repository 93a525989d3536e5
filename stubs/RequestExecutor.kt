// Stands in for the maker's model tools library: RequestExecutor.
package io.extremum.model.tools.api

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.extremum.sharedmodels.dto.Pagination
import kotlinx.coroutines.reactor.awaitSingleOrNull
import org.springframework.web.reactive.function.client.WebClient

object RequestExecutor {
    private val mapper = jacksonObjectMapper()

    suspend fun <T> request(clazz: Class<T>, spec: WebClient.RequestHeadersSpec<*>): T? =
        spec.retrieve().bodyToMono(clazz).awaitSingleOrNull()

    suspend fun <T> requestWithPagination(clazz: Class<T>, spec: WebClient.RequestHeadersSpec<*>): Pair<List<T>, Pagination> {
        val body = mapper.readTree(request(String::class.java, spec))
        val type = mapper.typeFactory.constructCollectionType(List::class.java, clazz)
        return mapper.convertValue<List<T>>(body["result"], type) to mapper.treeToValue(body["pagination"], Pagination::class.java)
    }

    suspend fun requestRaw(spec: WebClient.RequestHeadersSpec<*>) {
        spec.retrieve().toBodilessEntity().awaitSingleOrNull()
    }
}
