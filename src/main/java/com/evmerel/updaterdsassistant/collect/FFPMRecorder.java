/*
 * Records one event through an FFPMBuilder tagged with module ID 10044 and the app's version name.
 * subType and reason become codes prefixed with that ID, and each extra string is attached as
 * numbered exData.
 */
package com.evmerel.updaterdsassistant.collect;

import android.content.Context;

import com.evmerel.updater.utils.CommonUtils;

import vivo.app.ffpm.FFPMBuilder;

public class FFPMRecorder {

    private static final int MODULE_ID_C = 10044;

    /**
     * Values for the type argument, passed straight to the builder; ReportDispatcher chooses
     * between them per module.
     */
    public static int typeNormal = 1;
    public static int typeAlt = 0;

    /**
     * @param subType  recorded as 10044_subType
     * @param reason  recorded as 10044_subType_reason
     * @param params  exData values, stored at indexes starting from 1
     */

    public static void recordFFPM(Context context, int subType, int reason, int classId, int type, String... params) {
        FFPMBuilder builder = new FFPMBuilder(MODULE_ID_C, CommonUtils.getPackageVersionName(context), classId, type);
        builder.setSubType(MODULE_ID_C + "_" + subType);
        builder.setReason(MODULE_ID_C + "_" + subType + "_" + reason);
        // A null varargs array attaches no exData.
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                builder.setExData(i+1, params[i]);
            }
        }
        builder.buildAndRecord();
    }
}
