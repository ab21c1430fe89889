/*
 * Holds an optional error detail string, which defaults to null.
 */
package com.zalririo.app.data

data class ApiErrorResponse(val detail: String? = null)
