// Stands in for the context service, keeping its keys in memory.
package io.extremum.context.stub

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpServer
import io.extremum.sharedmodels.dto.ObjectMetadata
import io.extremum.sharedmodels.dto.Pagination
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.TreeMap

object ContextServer {
    private class Entry(val body: ByteArray, val expires: Instant?)

    private val mapper = jacksonObjectMapper()

    fun start(port: Int): HttpServer {
        val contexts = mapOf("fast" to TreeMap<String, Entry>(), "big" to TreeMap<String, Entry>())
        return HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/context/") { exchange ->
                val (context, key) = exchange.requestURI.path.removePrefix("/context/").split("/", limit = 2) + null
                val params = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                val store = contexts[context]
                val method = exchange.requestMethod
                val now = Instant.now()
                store?.values?.removeIf { it.expires?.isAfter(now) == false }
                val (status, body) = when {
                    store == null -> 404 to null
                    key == null -> {
                        val matching = store.keys.filter { it.startsWith(params["prefix"].orEmpty()) }
                        val offset = params["offset"]?.toInt() ?: 0
                        val page = matching.drop(offset).take(params["limit"]?.toInt() ?: matching.size)
                        200 to mapper.writeValueAsBytes(
                            mapOf("result" to page.map(::ObjectMetadata), "pagination" to Pagination(offset, page.size, matching.size))
                        )
                    }
                    method == "GET" -> store[key]?.let { 200 to it.body } ?: (404 to null)
                    method == "POST" -> {
                        store[key] = Entry(exchange.requestBody.readBytes(), params["expire"]?.let { now + Duration.parse(it) })
                        200 to null
                    }
                    method == "DELETE" -> (if (store.remove(key) == null) 404 else 200) to null
                    else -> 405 to null
                }
                exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }
}
