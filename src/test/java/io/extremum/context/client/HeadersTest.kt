/*
 * Checks which headers ContextClient sends by capturing each outgoing request in a fake exchange
 * function. Each checked request must carry x-app-id plus either the constructor's default map or
 * the per-thread map set by updateHeaders.
 */
package io.extremum.context.client

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.http.HttpStatus
import org.springframework.web.reactive.function.client.ClientRequest
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono
import kotlin.concurrent.thread

class HeadersTest {
    private lateinit var sent: ClientRequest
    /**
     * The exchange function records the request in sent and answers 200 with no body, so no server
     * is needed.
     */
    private val client = ContextClient("http://localhost", "", "app", mapOf("a" to "1"),
        WebClient.builder().exchangeFunction {
            sent = it
            Mono.just(ClientResponse.create(HttpStatus.OK).build())
        }.build())

    private fun sentHeaders() = sent.headers().toSingleValueMap()

    @Test
    fun sendsAppIdAndThreadHeaders(): Unit = runBlocking {
        client.deleteKeyFromFastContext("k")
        assertEquals(mapOf("x-app-id" to "app", "a" to "1"), sentHeaders())
        // This sets the headers on the test thread. runBlocking runs the next call on that same
        // thread, so b is expected to replace the default a.
        client.updateHeaders(mapOf("b" to "2"))
        client.getKeyFromBigContext("k")
        assertEquals(mapOf("x-app-id" to "app", "b" to "2"), sentHeaders())
        // A fresh thread has no per-thread headers, so the constructor defaults are expected
        // again.
        thread { client.deleteKeyFromBigContextF("k").join() }.join()
        assertEquals(mapOf("x-app-id" to "app", "a" to "1"), sentHeaders())
    }
}
