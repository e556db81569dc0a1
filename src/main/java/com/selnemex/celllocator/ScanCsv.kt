package com.selnemex.celllocator

import java.util.Locale

/**
 * Builds the CSV export of scanned cells.
 *
 * Header: timestamp,latitude,longitude,altitude,accuracy_m,MCC,MNC,LAC/CID,TAC,CID,signal,RSRQ,TA,type,subtype,ARFCN,PCI
 *
 * `latitude/longitude/altitude/accuracy_m` and `LAC/CID` are always left blank.
 * `timestamp` is blank for the one-shot form ([build]) and carries the elapsed
 * seconds before "now" for the windowed form ([buildWindow]).
 */
object ScanCsv {

    private const val HEADER =
        "timestamp,latitude,longitude,altitude,accuracy_m,MCC,MNC,LAC/CID,TAC,CID,signal,RSRQ,TA,type,subtype,ARFCN,PCI"

    /**
     * One CSV row per cell. `subtype` mirrors `type`.
     */
    fun build(cells: List<CellRecord>): String = buildString {
        appendLine(HEADER)
        // An empty list produces the header line only.
        for (c in cells) appendRow("", c)
    }

    /**
     * Like [build] but also writes a leading `timestamp` column
     * holding the elapsed seconds-before-now ("now" = [nowMs]) with three
     * decimals. A scan captured in the future is written as 0.000.
     */
    fun buildWindow(scans: List<Pair<Long, List<CellRecord>>>, nowMs: Long): String = buildString {
        appendLine(HEADER)
        for ((tsMs, cells) in scans) {
            // Scans newer than nowMs clamp to 0. Locale.US keeps the decimal point a dot, so it
            // never adds a column. For example, nowMs - tsMs = 2500 writes "2.500".
            val age = String.format(Locale.US, "%.3f", (nowMs - tsMs).coerceAtLeast(0L) / 1000.0)
            // Every cell of one scan shares the same age value.
            for (c in cells) appendRow(age, c)
        }
    }

    /**
     * Always writes 17 fields in header order, ending with a newline. A null value becomes an
     * empty field, so later columns never shift.
     */
    private fun StringBuilder.appendRow(timestamp: String, c: CellRecord) {
        append(timestamp).append(',')          // timestamp
        append(',')                            // latitude
        append(',')                            // longitude
        append(',')                            // altitude
        append(',')                            // accuracy_m
        append(c.mcc?.toString().orEmpty()).append(',')  // MCC
        append(c.mnc?.toString().orEmpty()).append(',')  // MNC
        append(',')  // LAC/CID
        append(c.tac?.toString().orEmpty()).append(',')  // TAC
        append(c.cid?.toString().orEmpty()).append(',')  // CID
        append(c.rsrp?.toString().orEmpty()).append(',')  // signal
        append(c.rsrq?.toString().orEmpty()).append(',')  // RSRQ
        append(c.timingAdvance?.toString().orEmpty()).append(',')   // TA
        append(c.radio).append(',')             // type
        append(c.radio).append(',')             // subtype
        append(c.arfcn?.toString().orEmpty()).append(',') // ARFCN
        append(c.pci?.toString().orEmpty()).append('\n') // PCI
    }
}
