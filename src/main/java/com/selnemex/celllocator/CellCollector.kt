/*
 * Converts the cell list from TelephonyManager into CellRecord values for LTE, NR, WCDMA and GSM.
 * It skips other cell types and any entry that has no identifying field, then sorts the result.
 * The normalizing helpers turn sentinel values into null before they reach a record. Fields are
 * shared across technologies: for WCDMA and GSM, tac holds the LAC and rsrp holds the dBm value,
 * and for WCDMA, pci holds the PSC. A SecurityException produces an empty list instead of an
 * error.
 */
package com.selnemex.celllocator

import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager

object CellCollector {

    /**
     * Both Int extremes count as missing, so a sentinel value never reaches a record.
     */
    private fun normInt(v: Int): Int? =
        if (v == Int.MIN_VALUE || v == Int.MAX_VALUE) null else v

    /**
     * Both the platform's unavailable long value and Long.MAX_VALUE count as missing.
     */
    private fun normLong(v: Long): Long? =
        if (v == CellInfo.UNAVAILABLE_LONG || v == Long.MAX_VALUE) null else v

    /**
     * Each side is parsed on its own, for example "310" and "260" give (310, 260), and a null or
     * non-numeric string nulls only that side.
     */
    private fun mccMnc(mcc: String?, mnc: String?): Pair<Int?, Int?> =
        mcc?.toIntOrNull() to mnc?.toIntOrNull()

    /** Returns all visible cells, registered-serving cell first. */
    fun collect(tm: TelephonyManager): List<CellRecord> {
        val out = mutableListOf<CellRecord>()
        // A null result or a missing permission both fall back to an empty list, so collect then
        // returns an empty list.
        val infos = try {
            tm.allCellInfo ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
        for (info in infos) {
            val rec: CellRecord? = when (info) {
                is CellInfoLte -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    val (mcc, mnc) = mccMnc(id.mccString, id.mncString)
                    CellRecord(
                        radio = "LTE",
                        registered = info.isRegistered,
                        mcc = mcc, mnc = mnc,
                        tac = normInt(id.tac),
                        cid = normInt(id.ci)?.toLong(),
                        pci = normInt(id.pci),
                        arfcn = normInt(id.earfcn),
                        rsrp = normInt(ss.rsrp),
                        rsrq = normInt(ss.rsrq),
                        timingAdvance = normInt(ss.timingAdvance),
                    )
                }
                is CellInfoNr -> {
                    // These are safe casts, and an identity that is not NR yields null, so the
                    // entry is dropped.
                    val id = info.cellIdentity as? CellIdentityNr
                    val ss = info.cellSignalStrength as? CellSignalStrengthNr
                    id?.let {
                        val (mcc, mnc) = mccMnc(it.mccString, it.mncString)
                        CellRecord(
                            radio = "NR",
                            registered = info.isRegistered,
                            mcc = mcc, mnc = mnc,
                            tac = normInt(it.tac),
                            cid = normLong(it.nci),
                            pci = normInt(it.pci),
                            arfcn = normInt(it.nrarfcn),
                            rsrp = ss?.let { s -> normInt(s.ssRsrp) },
                            rsrq = ss?.let { s -> normInt(s.ssRsrq) },
                            timingAdvance = null,
                        )
                    }
                }
                is CellInfoWcdma -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    val (mcc, mnc) = mccMnc(id.mccString, id.mncString)
                    // For WCDMA the LAC goes into tac, the PSC into pci and the dBm value into
                    // rsrp, so consumers read shared fields across radio types.
                    CellRecord(
                        radio = "WCDMA",
                        registered = info.isRegistered,
                        mcc = mcc, mnc = mnc,
                        tac = normInt(id.lac),
                        cid = normInt(id.cid)?.toLong(),
                        pci = normInt(id.psc),
                        arfcn = normInt(id.uarfcn),
                        rsrp = normInt(ss.dbm),
                        rsrq = null,
                        timingAdvance = null,
                    )
                }
                is CellInfoGsm -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    val (mcc, mnc) = mccMnc(id.mccString, id.mncString)
                    // GSM has no PCI equivalent, so only the LAC, cell id, ARFCN and dBm value are
                    // filled.
                    CellRecord(
                        radio = "GSM",
                        registered = info.isRegistered,
                        mcc = mcc, mnc = mnc,
                        tac = normInt(id.lac),
                        cid = normInt(id.cid)?.toLong(),
                        pci = null,
                        arfcn = normInt(id.arfcn),
                        rsrp = normInt(ss.dbm),
                        rsrq = null,
                        timingAdvance = null,
                    )
                }
                else -> null
            }
            // Entries carrying only signal values are discarded.
            if (rec != null && hasIdentity(rec)) {
                // The final sort is stable, so entries that tie keep the telephony order, and a
                // null rsrp ranks below any measured value, for example -80, then -95, then null.
                out.add(rec)
            }
        }
        // registered first, then by signal strength
        return out.sortedWith(
            compareByDescending<CellRecord> { it.registered }
                .thenByDescending { it.rsrp ?: Int.MIN_VALUE },
        )
    }

    /**
     * A single non-null identifying field is enough to keep a record.
     */
    private fun hasIdentity(c: CellRecord): Boolean =
        c.mcc != null || c.mnc != null || c.tac != null || c.cid != null ||
            c.pci != null || c.arfcn != null
}
