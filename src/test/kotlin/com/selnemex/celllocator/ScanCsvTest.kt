/*
 * Pins the scan CSV layout that the service reads by header name.
 */
package com.selnemex.celllocator

import org.junit.Assert.assertEquals
import org.junit.Test

class ScanCsvTest {
    private val lte = CellRecord("LTE", true, 262, 1, 4711, 123456L, 17, 6300, -95, -11, 3)
    private val gsm = CellRecord("GSM", false, 262, 2, 12, 99L, null, 40, -80, null, null)

    @Test
    fun buildWritesOneRowPerCellInHeaderOrder() {
        val lines = ScanCsv.build(listOf(lte, gsm)).trimEnd().lines()
        assertEquals(
            "timestamp,latitude,longitude,altitude,accuracy_m,MCC,MNC,LAC/CID,TAC,CID,signal,RSRQ,TA,type,subtype,ARFCN,PCI",
            lines[0],
        )
        // The first five columns are empty; TAC and CID go in their own columns, LAC/CID stays
        // empty, and the radio is repeated as type and subtype.
        assertEquals(",,,,,262,1,,4711,123456,-95,-11,3,LTE,LTE,6300,17", lines[1])
        // Nulls become empty fields, so the column count stays the same.
        assertEquals(",,,,,262,2,,12,99,-80,,,GSM,GSM,40,", lines[2])
        assertEquals(3, lines.size)
    }

    @Test
    fun buildWindowWritesAgeWithThreeDecimalsAndFutureScansAsZero() {
        // 1.234 s is 11 234 − 10 000 ms; 12 500 is after now, so it is written as 0.000.
        val csv = ScanCsv.buildWindow(listOf(10_000L to listOf(lte), 12_500L to listOf(gsm)), nowMs = 11_234L)
        val ages = csv.trimEnd().lines().drop(1).map { it.substringBefore(',') }
        assertEquals(listOf("1.234", "0.000"), ages)
    }
}
