/*
 * Maps a module number to the classId and type that FFPMRecorder needs and records the event, with
 * the module as subtype and the error code as reason. One shared instance serves all callers.
 */
package com.evmerel.updaterdsassistant.dispatch;

import android.content.Context;

import com.evmerel.updaterdsassistant.collect.FFPMRecorder;

public class ReportDispatcher {

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily and thread-safely under class initialization rules.
     */
    private static class SingletonHolder {
        private static final ReportDispatcher INSTANCE = new ReportDispatcher();
    }

    public static ReportDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void report(Context context, int module, int errorCode, String... params) {

        // classId and type are handed on to the FFPMBuilder of the record
        int classId = 3;
        int type = FFPMRecorder.typeAlt;

        // Module 1 uses classId 2 with typeAlt, modules 2 and 3 use classId 2 with typeNormal, and
        // module 12 uses classId 3 with typeNormal. Any other module gets classId 5 with the
        // initial typeAlt.
        switch (module){
            case 1:
                classId = 2;
                type = FFPMRecorder.typeAlt;
                break;
            case 2:
                classId = 2;
                type = FFPMRecorder.typeNormal;
                break;
            case 3:
                classId = 2;
                type = FFPMRecorder.typeNormal;
                break;
            case 12:
                classId = 3;
                type = FFPMRecorder.typeNormal;
                break;
            default:
                classId = 5;
                break;
        }
        FFPMRecorder.recordFFPM(context, module, errorCode, classId, type, params);
    }

}
