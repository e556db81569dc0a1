/*
 * Holds one timestamped sample: optional GPS fix, observed cells, optional estimate with its
 * error, a status and optional dead-reckoning values; derived properties split cells into one
 * serving cell and the rest.
 */
package com.selnemex.celllocator

data class Reading(
    val timestampMs: Long,
    val gpsLat: Double?,
    val gpsLon: Double?,
    val gpsAccuracyM: Float?,
    val gpsAltitude: Double?,
    val cells: List<CellRecord>,
    val estimate: Estimate?,
    val errorM: Double?,
    val status: String,
    // INS dead-reckoning fields.
    val insLat: Double? = null,
    val insLon: Double? = null,
    val insSigmaM: Double? = null,
    val insErrorM: Double? = null,
    val insCorrections: Int? = null,
    val newCells: Int? = null
) {
    // The registered cell, or else the one with the strongest RSRP.
    val servingCell: CellRecord?
        get() = cells.firstOrNull { it.registered }
            ?: cells.maxByOrNull { it.rsrp ?: Int.MIN_VALUE }

    /**
     * Filters by identity, so a separate but equal copy of the serving cell stays here; no cells
     * gives an empty list.
     */
    val neighbourCells: List<CellRecord>
        get() = cells.filter { it !== servingCell }
}
