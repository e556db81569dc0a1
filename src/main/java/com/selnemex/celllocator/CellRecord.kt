package com.selnemex.celllocator

import org.json.JSONObject

/** One visible cell as read by [CellCollector]; absent values are null. */
data class CellRecord(
    /** Radio technology: LTE, NR, WCDMA or GSM. */
    val radio: String,
    val registered: Boolean,
    val mcc: Int?,
    val mnc: Int?,
    /** TAC (LTE/NR) or LAC (WCDMA/GSM). */
    val tac: Int?,
    val cid: Long?,
    /** PCI (LTE/NR) or PSC (WCDMA). */
    val pci: Int?,
    val arfcn: Int?,
    /** RSRP (LTE), SS-RSRP (NR) or dBm (WCDMA/GSM). */
    val rsrp: Int?,
    val rsrq: Int?,
    val timingAdvance: Int?,
) {
    /** The cell as a JSON object, absent values left out (CsvLogger's neighbours column). */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", radio)
        put("registered", registered)
        mcc?.let { put("mcc", it) }
        mnc?.let { put("mnc", it) }
        tac?.let { put("tac", it) }
        cid?.let { put("cid", it) }
        pci?.let { put("pci", it) }
        arfcn?.let { put("arfcn", it) }
        rsrp?.let { put("rsrp", it) }
        rsrq?.let { put("rsrq", it) }
        timingAdvance?.let { put("ta", it) }
    }
}
