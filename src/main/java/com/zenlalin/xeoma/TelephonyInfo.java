/*
 * Reads both SIM slots once, in the private constructor, and keeps the results in final fields, so
 * an instance is a snapshot taken when getInstance runs and later SIM changes need a new instance.
 * Each read is wrapped so a failing call is logged as a warning and turned into an empty IMEI or a
 * not-ready state instead of being thrown to the caller.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The IMEI and SIM state of the first two SIM slots, read from TelephonyManager. A slot that
 * cannot be read, for example without the phone state permission, gives an empty IMEI.
 */
class TelephonyInfo
{
    private static final String TAG = "TelephonyInfo";

    private final String imeiSIM1;
    private final String imeiSIM2;
    private final boolean isSIM1Ready;
    private final boolean isSIM2Ready;

    private TelephonyInfo(TelephonyManager telephonyManager)
    {
        imeiSIM1 = getImei(telephonyManager, 0);
        imeiSIM2 = getImei(telephonyManager, 1);
        isSIM1Ready = isSimReady(telephonyManager, 0);
        isSIM2Ready = isSimReady(telephonyManager, 1);
    }

    static TelephonyInfo getInstance(Context context)
    {
        return new TelephonyInfo((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static String getImei(TelephonyManager telephonyManager, int slotIndex)
    {
        try {
            String imei = telephonyManager.getDeviceId(slotIndex);
            // A null id becomes an empty string, so callers and isDualSIM can test with isEmpty
            // alone.
            return imei != null ? imei : "";
        } catch (Exception ex) {
            Log.w(TAG, "Cannot read IMEI of SIM slot " + slotIndex + ": " + ex.getMessage());
            return "";
        }
    }

    private static boolean isSimReady(TelephonyManager telephonyManager, int slotIndex)
    {
        try {
            // Any state other than ready, such as absent or locked, counts as not ready.
            return telephonyManager.getSimState(slotIndex) == TelephonyManager.SIM_STATE_READY;
        } catch (Exception ex) {
            Log.w(TAG, "Cannot read state of SIM slot " + slotIndex + ": " + ex.getMessage());
            return false;
        }
    }

    String getImeiSIM1()
    {
        return imeiSIM1;
    }

    String getImeiSIM2()
    {
        return imeiSIM2;
    }

    boolean isSIM1Ready()
    {
        return isSIM1Ready;
    }

    boolean isSIM2Ready()
    {
        return isSIM2Ready;
    }

    boolean isDualSIM()
    {
        // Dual SIM is judged only by whether slot 1 gave an IMEI, so a second slot that cannot be
        // read reports single SIM.
        return !imeiSIM2.isEmpty();
    }
}
