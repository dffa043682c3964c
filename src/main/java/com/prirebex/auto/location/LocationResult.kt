/*
 * Outcome of a one-shot request: a wrapped fix, or an error whose message may be null.
 */
package com.prirebex.auto.location

sealed class LocationResult<out T: PackLocation> {
    data class Success<out T: PackLocation>(val location: T): LocationResult<T>()
    data class Error(val error: String?): LocationResult<Nothing>()
}
