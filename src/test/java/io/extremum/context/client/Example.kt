/*
 * Builds a ContextClient through Spring from system properties and runs a short demo against the
 * in-memory ContextServer. It prints fast-context reads, listings and a delete, then does the same
 * for the big context through futures.
 */
package io.extremum.context.client

import io.extremum.context.stub.ContextServer
import kotlinx.coroutines.runBlocking
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * The properties are set first because the AnnotationConfigApplicationContext constructor
 * registers the class and refreshes at once, creating the bean right away. The test classes reuse
 * this helper.
 */
fun contextClient(port: Int): ContextClient {
    System.setProperty("extremum.context.client.uri", "http://localhost:$port")
    System.setProperty("extremum.context.client.path", "")
    System.setProperty("extremum.context.client.xAppId", "example")
    return AnnotationConfigApplicationContext(ContextClient::class.java).getBean(ContextClient::class.java)
}

/**
 * Fast-context calls suspend inside runBlocking, while big-context calls return futures that join
 * blocks on.
 */
fun main() = runBlocking {
    val server = ContextServer.start(0)
    val client = contextClient(server.address.port)
    client.postKeyToFastContext("user.1", "Ann".toByteArray())
    client.postKeyToFastContext("user.2", "Bob".toByteArray(), "PT10M")
    println("fast user.1: " + client.getKeyFromFastContext("user.1"))
    println("fast user.*: " + client.getKeysFromFastContext(prefix = "user."))
    client.deleteKeyFromFastContext("user.1")
    println("fast after delete: " + client.getKeysFromFastContext())
    client.postKeyToBigContextF("report", "big data".toByteArray()).join()
    println("big report: " + client.getKeyFromBigContextF("report").join())
    println("big keys: " + client.getKeysFromBigContextF().join())
    client.deleteKeyFromBigContextF("report").join()
    // stop(0) closes the server without waiting for open exchanges to finish.
    server.stop(0)
}
