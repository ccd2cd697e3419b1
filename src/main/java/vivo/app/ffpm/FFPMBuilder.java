/*
 * Builds one event record as ContentValues, keyed by a numeric event type, and hands it to
 * ExceptionPolicyManager on a background thread. Each setter validates its argument; a bad value
 * is passed to a_2.e and left out rather than thrown, so the builder keeps chaining.
 * buildAndRecord refuses records missing level, trouble or version, and honours the global switch
 * and an API-level gate. It then lazily creates one process-wide HandlerThread and handler, shared
 * by every builder, and posts a copy of the values. setSubType must succeed before setReason,
 * because the reason is checked against the stored subtype.
 */
package vivo.app.ffpm;

import android.content.ContentValues;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import vivo.a.a_2;
import vivo.app.epm.ExceptionPolicyManager;

public class FFPMBuilder {
    /**
     * Holds only the keys whose values passed validation, so a rejected field is simply absent.
     */
    ContentValues values;
    /**
     * Serves as the required prefix for the subtype and is sent as the message's arg1.
     */
    int extype;
    /**
     * A process-wide flag; when false, buildAndRecord drops every record after its field checks.
     */
    public static boolean FFPM_SWITCH = true;
    /**
     * Volatile so the double-checked creation in buildAndRecord publishes the handler safely
     * across threads.
     */
    private static volatile Handler sFFPMHandler;

    private static volatile HandlerThread sFFPMThread;

    /**
     * Applies the same checks as setAppVersion, setLevel and setTrouble; any rejected argument
     * leaves its key unset, so buildAndRecord will later refuse the record.
     */
    public FFPMBuilder(int extype, String version, int level, int trouble) {
        values = new ContentValues();
        this.extype = extype;
        if(TextUtils.isEmpty(version)) {
            a_2.e("FFPM", "Error. Your app version should not be empty !");
        }else {
            values.put("version",version);
        }
        if(level < 1 || level > 5) {
            a_2.e("FFPM", "Error. Your level param should between 1 to 5!");
        }else {
            values.put("level",level);
        }
        if(trouble<0||trouble>1){
            a_2.e("FFPM", "Error. Your trouble param value should be 0 or 1!");
        }else {
            values.put("trouble",trouble);
        }
    }

    /**
     * The subtype must be extype plus "_" plus at least one character; with extype 10, "10_3" is
     * stored, "10_" fails the length check (3 == 2+1) and "11_3" fails the prefix check. A null or
     * empty subtype is ignored silently.
     */
    public FFPMBuilder setSubType(String subtype) {
        if(!TextUtils.isEmpty(subtype)){
            if(!subtype.startsWith(extype+"_")){
                a_2.e("FFPM", "Error. Your subtype is not starts with " + extype + "_");
            } else if(subtype.length()==String.valueOf(extype).length()+1){
                a_2.e("FFPM", "Error. The length of your subtype is non-compliant.");
            }else {
                values.put("subtype",subtype);
            }
        }
        return this;
    }

    public FFPMBuilder setAppVersion(String version) {
        if(TextUtils.isEmpty(version)) {
            a_2.e("FFPM", "Error. Your app version should not be empty !");
        }else {
            values.put("version",version);
        }
        return this;
    }

    public FFPMBuilder setLevel(int level) {
        if(level < 1 || level > 5) {
            a_2.e("FFPM", "Error. Your level param should between 1 to 5!");
        }else {
            values.put("level",level);
        }
        return this;
    }

    public FFPMBuilder setTrouble(int trouble) {
        if(trouble<0||trouble>1){
            a_2.e("FFPM", "Error. Your trouble param value should be 0 or 1!");
        }else {
            values.put("trouble",trouble);
        }
        return this;
    }

    public FFPMBuilder setExpose(String expose) {
        if(TextUtils.isEmpty(expose)) {
            a_2.e("FFPM", "Error. Your expose param should not be empty !");
        }else {
            values.put("expose",expose);
        }
        return this;
    }

    public FFPMBuilder setExpsrc(String expsrc) {
        if(TextUtils.isEmpty(expsrc)) {
            a_2.e("FFPM", "Error. Your expsrc param should not be empty !");
        }else {
            values.put("expsrc",expsrc);
        }
        return this;
    }

    public FFPMBuilder setInfoKey(String infoKey) {
        if(TextUtils.isEmpty(infoKey)) {
            a_2.e("FFPM", "Error. Your infokey param should not be empty !");
        }else {
            values.put("infokey",infoKey);
        }
        return this;
    }

    /**
     * Shares the "infovalue" key with setInfoValueLong, so whichever is called last wins.
     */
    public FFPMBuilder setInfoValue(int infoValue) {
        values.put("infovalue",infoValue);
        return this;
    }

    public FFPMBuilder setInfoValueLong(long infoValue) {
        values.put("infovalue",infoValue);
        return this;
    }

    /**
     * The reason must extend the stored subtype in the same way; with subtype "10_3", "10_3_a" is
     * accepted and "10_3_" is rejected.
     */
    public FFPMBuilder setReason(String reason) {
        if(!TextUtils.isEmpty(reason)) {
            String subType = values.getAsString("subtype");
            if(TextUtils.isEmpty(subType)){
                a_2.e("FFPM", "Error. You should call setSubType before calling setReason.");
            }else{
                if(!reason.startsWith(subType + "_")){
                    a_2.e("FFPM", "Error. Your reason is not starts with " + subType + "_.");
                }else{
                    if(reason.length() == subType.length()+1){
                        a_2.e("FFPM", "Error. The length of your reason is non-compliant.");
                    }else {
                        values.put("reason",reason);
                    }
                }
            }
        }else {
            a_2.e("FFPM", "Error. Your reason param should not be empty !");
        }
        return this;
    }

    /**
     * Fills keys data1 to data20; reusing an index overwrites the earlier text, and desc itself is
     * not checked.
     */
    public FFPMBuilder setExData(int idx, String desc) {
        if(idx<1||idx>20){
            a_2.e("FFPM", "Invalid index. Your index should between 1 to 20.");
        }else {
            values.put("data"+idx, desc);
        }
        return this;
    }

    /**
     * Each failed precondition returns without posting anything, so a rejected record is never
     * retried.
     */
    public void buildAndRecord(){

        if(values.get("level") == null){
            a_2.e("FFPM", "ErrorState. You may have forgotten to call the setLevel method!");
            return;
        }

        if(values.get("trouble") == null){
            a_2.e("FFPM", "ErrorState. You may have forgotten to call the setTrouble method!");
            return;
        }

        if(TextUtils.isEmpty(values.getAsString("version"))){
            a_2.e("FFPM", "ErrorState. You may have forgotten to call the setAppVersion method!");
            return;
        }

        //判断上传开关
        if(!FFPM_SWITCH) {
            return;
        }else{
            // Recording proceeds only on Android P (API 28) or later.
            boolean switchEnable = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                switchEnable = true;
            }
            if(!switchEnable){
                return;
            }
        }

        // Double-checked locking creates the thread once; if no Looper is obtained, the handler
        // stays null, so a later call starts another thread.
        if (sFFPMHandler == null) {
            synchronized (FFPMBuilder.class) {
                if(sFFPMHandler == null) {
                    sFFPMThread = new HandlerThread("FFPMThread");
                    sFFPMThread.start();

                    Looper looper = sFFPMThread.getLooper();
                    if(looper == null) {
                        a_2.e("FFPM", "ErrorState. Can not get Looper!");
                        return;
                    }
                    sFFPMHandler = new FFPMHandler(looper);
                }
            }
        }

        Message msg = sFFPMHandler.obtainMessage();
        msg.arg1 = extype;
        // The copy keeps later setter calls on this builder from altering the record already
        // queued.
        ContentValues recordValues = new ContentValues(values);
        msg.obj = recordValues;
        sFFPMHandler.sendMessage(msg);
    }

    private static class FFPMHandler extends Handler {
        FFPMHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            try {
                ExceptionPolicyManager epm = ExceptionPolicyManager.getInstance();
                // The timestamp is taken when the background thread handles the message, not when
                // buildAndRecord was called.
                epm.recordEvent(msg.arg1, System.currentTimeMillis(), (ContentValues)msg.obj);
            } catch (Exception e) {
                e.printStackTrace();
            }catch (java.lang.Error e) {
                e.printStackTrace();
            }catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
