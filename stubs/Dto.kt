// Stands in for the maker's shared models library: ObjectMetadata and Pagination.
package io.extremum.sharedmodels.dto

data class ObjectMetadata(val key: String)

data class Pagination(val offset: Int, val count: Int, val total: Int)
