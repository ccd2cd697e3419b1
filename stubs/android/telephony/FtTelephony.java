/*
 * Stand-in for the ROM's telephony helper android.telephony.FtTelephony, which is not available
 * off the device. Answers the slot queries the app makes from the stock TelephonyManager and
 * SubscriptionManager.
 */
package android.telephony;

import android.content.Context;

public class FtTelephony {
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;

    public FtTelephony(Context context, TelephonyManager telephonyManager) {
        mContext = context;
        mTelephonyManager = telephonyManager;
    }

    /** Slot index of the default data subscription; 0 when none is known. */
    public int getDefaultDataPhoneId() {
        int subId = SubscriptionManager.getDefaultDataSubscriptionId();
        int slot = SubscriptionManager.getSlotIndex(subId);
        return slot >= 0 ? slot : 0;
    }

    public int getSimState(int slotId) {
        return mTelephonyManager.getSimState(slotId);
    }

    /** Subscriber id (IMSI) of the SIM in the slot, or null when the slot has none. */
    public String getIMSIBySlotId(int slotId) {
        SubscriptionManager sm = (SubscriptionManager) mContext
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sm == null) {
            return null;
        }
        int[] subIds = sm.getSubscriptionIds(slotId);
        if (subIds == null || subIds.length == 0) {
            return null;
        }
        return mTelephonyManager.createForSubscriptionId(subIds[0]).getSubscriberId();
    }
}
