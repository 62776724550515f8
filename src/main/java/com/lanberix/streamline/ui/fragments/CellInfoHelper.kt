/*
 * Pulls signal strength and identity fields out of a CellInfo by testing its concrete radio type.
 * Each newer subtype is gated on the SDK level the code pairs it with. When a type or field does
 * not apply, callers get a sentinel value rather than an exception.
 */
package com.lanberix.streamline.ui.fragments

import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma

object CellInfoHelper {
    /**
     * Sentinel for identity fields that a cell type does not carry. It equals the platform's own
     * CellInfo.UNAVAILABLE (Int.MAX_VALUE), so a field the radio reports as unknown and a type
     * with no such field look the same to callers.
     */
    const val UNAVAILABLE = Int.MAX_VALUE
    /**
     * Fallback used only by getCellSignalStrength; the identity getters return UNAVAILABLE, so
     * callers must compare against the sentinel that matches the method.
     */
    const val SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0

    fun getCellSignalStrength(cellInfo: CellInfo): Int {
        // Below API 17 this returns a plain 0, which equals SIGNAL_STRENGTH_NONE_OR_UNKNOWN rather
        // than UNAVAILABLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0
        }
        return when {
            cellInfo is CellInfoGsm -> cellInfo.cellSignalStrength.dbm
            cellInfo is CellInfoLte -> cellInfo.cellSignalStrength.dbm
            cellInfo is CellInfoCdma -> cellInfo.cellSignalStrength.dbm
            // The && short-circuits, so the is-test against a newer subtype runs only on SDK
            // levels at or above its guard.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo is CellInfoWcdma -> cellInfo.cellSignalStrength.dbm
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoTdscdma -> cellInfo.cellSignalStrength.dbm
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoNr -> cellInfo.cellSignalStrength.dbm
            else -> SIGNAL_STRENGTH_NONE_OR_UNKNOWN
        }
    }

    /**
     * LAC is read only for GSM, WCDMA and TDSCDMA; LTE, CDMA and NR cells fall through to
     * UNAVAILABLE.
     */
    fun getLac(cellInfo: CellInfo): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return UNAVAILABLE
        }
        return when {
            cellInfo is CellInfoGsm -> cellInfo.cellIdentity.lac
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo is CellInfoWcdma -> cellInfo.cellIdentity.lac
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoTdscdma -> cellInfo.cellIdentity.lac
            else -> UNAVAILABLE
        }
    }

    fun getPsc(cellInfo: CellInfo): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return UNAVAILABLE
        }
        return when {
            // Only WCDMA yields a primary scrambling code; every other type, and any level below
            // API 18, gives UNAVAILABLE.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo is CellInfoWcdma -> cellInfo.cellIdentity.psc
            else -> UNAVAILABLE
        }
    }

    /**
     * Covers the same types as getLac, so LTE, CDMA and NR identities return UNAVAILABLE here.
     */
    fun getCid(cellInfo: CellInfo): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return UNAVAILABLE
        }
        return when {
            cellInfo is CellInfoGsm -> cellInfo.cellIdentity.cid
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo is CellInfoWcdma -> cellInfo.cellIdentity.cid
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo is CellInfoTdscdma -> cellInfo.cellIdentity.cid
            else -> UNAVAILABLE
        }
    }
}
