/*
 * Lazily created singleton that caches an integer module id for the SDK's application context.
 * getCachedValue loads the id from TipsUtil.getModuleId on first use, unless setCachedValue stored
 * one earlier.
 */
package com.vivo.tipssdk.data;

import com.vivo.tipssdk.TipsSdk;
import com.vivo.tipssdk.util.TipsUtil;

public class TipsSettings {
    private final String appInfo;

    private static volatile TipsSettings instance;
    // -1 until the value is set or loaded.
    private static int cachedValue = -1;


    private TipsSettings(){
        appInfo = TipsUtil.getModuleName(TipsSdk.getInstance().getAppContext());
    }

    public static TipsSettings getInstance(){
        if (instance == null){
            synchronized (TipsSettings.class){
                if (instance == null){
                    instance = new TipsSettings();
                }
            }
        }
        return instance;
    }

    public void setCachedValue(int value){
        cachedValue = value;
    }

    public int getCachedValue(){
        // Because -1 marks "not loaded", a module id of -1 is fetched again on every call.
        if (cachedValue == -1){
            cachedValue = TipsUtil.getModuleId(TipsSdk.getInstance().getAppContext());
        }
        return cachedValue;
    }
}
