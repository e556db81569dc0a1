/*
 * Registration outcome: success carries collector id, token and permissions; failure carries only
 * a message.
 */
package com.selnemex.celllocator

sealed class RegisterResult {
    data class Success(
        val collectorId: String,
        val token: String,
        val permissions: List<String>
    ) : RegisterResult()

    data class Failure(val message: String) : RegisterResult()
}
