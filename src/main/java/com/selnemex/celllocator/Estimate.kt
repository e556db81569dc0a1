/*
 * Holds one position estimate with its uncertainty, confidence, matched cell count and method.
 */
package com.selnemex.celllocator

data class Estimate(
    val lat: Double,
    val lon: Double,
    /** Uncertainty radius in metres. */
    val accuracyM: Double,
    val confidence: Double,
    val matchedCells: Int,
    val method: String,
    val detail: String = ""
)
