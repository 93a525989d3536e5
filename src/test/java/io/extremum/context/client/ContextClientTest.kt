/*
 * Exercises ContextClient against an in-memory ContextServer on a free port. The fast context is
 * covered through suspend calls and the big context through CompletableFuture calls, each going
 * through store, read, paged listing and delete. Expiry handling is checked separately.
 */
package io.extremum.context.client

import io.extremum.context.stub.ContextServer
import io.extremum.sharedmodels.dto.ObjectMetadata
import io.extremum.sharedmodels.dto.Pagination
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.web.reactive.function.client.WebClientResponseException
import java.time.format.DateTimeParseException
import java.util.concurrent.CompletionException

class ContextClientTest {
    /**
     * Port 0 lets the OS pick a free port. JUnit creates a new instance for each test, so each
     * test gets its own server with empty stores, which stop() then shuts down.
     */
    private val server = ContextServer.start(0)
    private val client = contextClient(server.address.port)

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun fastContext(): Unit = runBlocking {
        client.postKeyToFastContext("a1", "x".toByteArray())
        client.postKeyToFastContext("a2", "y".toByteArray(), "PT1M")
        client.postKeyToFastContext("b", "z".toByteArray())
        assertEquals("y", client.getKeyFromFastContext("a2"))
        // Keys are kept sorted, so prefix "a" matches a1 and a2. Offset 1 skips a1 and limit 1
        // keeps a2, giving Pagination(1, 1, 2) as offset, page size and total matches.
        assertEquals(listOf(ObjectMetadata("a2")) to Pagination(1, 1, 2), client.getKeysFromFastContext(1, 1, "a"))
        client.deleteKeyFromFastContext("a2")
        assertEquals(listOf(ObjectMetadata("a1"), ObjectMetadata("b")), client.getKeysFromFastContext().first)
        // A missing key is expected to surface from the suspend call as WebClientResponseException
        // with status 404, not as null.
        assertEquals(404, assertThrows<WebClientResponseException> { client.getKeyFromFastContext("a2") }.statusCode.value())
    }

    @Test
    fun bigContext() {
        client.postKeyToBigContextF("k", "v".toByteArray()).join()
        assertEquals("v", client.getKeyFromBigContextF("k").join())
        assertEquals(listOf(ObjectMetadata("k")) to Pagination(0, 1, 1), client.getKeysFromBigContextF().join())
        client.deleteKeyFromBigContextF("k").join()
        // join wraps the failure in CompletionException, so the HTTP 404 is found in its cause.
        val failure = assertThrows<CompletionException> { client.getKeyFromBigContextF("k").join() }.cause
        assertEquals(404, (failure as WebClientResponseException).statusCode.value())
    }

    @Test
    fun expiration(): Unit = runBlocking {
        // Text that is not an ISO-8601 duration such as PT1M is expected to be rejected with
        // DateTimeParseException, thrown directly rather than wrapped.
        assertThrows<DateTimeParseException> { client.postKeyToFastContext("k", byteArrayOf(), "10 minutes") }
        // PT0S sets expiry to the posting instant. The server drops every entry whose expiry is
        // not after the current time on each request, so the next listing is empty.
        client.postKeyToFastContext("gone", byteArrayOf(), "PT0S")
        assertEquals(emptyList<ObjectMetadata>(), client.getKeysFromFastContext().first)
    }
}
