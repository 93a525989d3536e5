// Stands in for the maker's model tools library: StringUtils.
package io.extremum.model.tools.api

import java.time.Duration

object StringUtils {
    fun buildApiParams(vararg params: Pair<String, Any?>) =
        params.filter { it.second != null }.joinToString("&") { "${it.first}=${it.second}" }

    fun String.fillArgs(vararg args: Any?) = format(*args)

    fun validateExpiration(expire: String) {
        Duration.parse(expire)
    }
}
