package com.selnemex.celllocator

/** Outcome of [ApiClient.locate], with what the service said of learning either way. */
sealed class LocateResult {
    data class Success(
        val estimate: Estimate,
        val learned: Boolean? = null,
        val learnSkipped: String? = null,
        val newCells: Int? = null,
    ) : LocateResult()

    data class Failure(
        val message: String,
        val learned: Boolean? = null,
        val learnSkipped: String? = null,
        val newCells: Int? = null,
    ) : LocateResult()
}
