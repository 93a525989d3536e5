/*
 * Keeps an optional header map per thread, so each thread reads only its own value.
 */
package io.extremum.context.client

object HeadersHolder {
    val headers = ThreadLocal<Map<String, String>?>()
}
