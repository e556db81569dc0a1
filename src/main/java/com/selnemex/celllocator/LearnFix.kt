package com.selnemex.celllocator

/** A position fix with optional accuracy and altitude. */
data class LearnFix(val lat: Double, val lon: Double, val accuracyM: Float?, val altitude: Double?)
