/*
 * Holds the one process-wide set of everything the upgrade library takes from its host: the
 * application, callbacks, provider objects, factory classes and string settings. initialize must
 * succeed first, because it loads package info and hands the application to PathManager;
 * getContext, getDeviceId and getDeviceSerial read the stored application. Some getters create a
 * do-nothing default the first time they find no value, while others return whatever was set,
 * possibly null. The create methods build new objects by reflection through the registered
 * classes' no-argument constructors.
 */
package com.vivo.upgradelibrary.common.manager;

import android.app.Application;
import android.content.Context;

import com.vivo.upgradelibrary.common.ui.UpgradeUiCallback;
import com.vivo.upgradelibrary.common.interfaces.ICountryCode;
import com.vivo.upgradelibrary.common.interfaces.IIdentifierInter;
import com.vivo.upgradelibrary.common.interfaces.OnInstallCallback;
import com.vivo.upgradelibrary.common.log.LogUtil;
import com.vivo.upgradelibrary.common.manager.api.CipherProvider;
import com.vivo.upgradelibrary.common.manager.api.DeviceIdentifierProvider;
import com.vivo.upgradelibrary.common.manager.api.DeviceInfoProvider;
import com.vivo.upgradelibrary.common.manager.api.HashArithmetic;
import com.vivo.upgradelibrary.common.manager.api.UpgradeConfig;
import com.vivo.upgradelibrary.common.network.RequestBase;
import com.vivo.upgradelibrary.common.report.EventReporter;
import com.vivo.upgradelibrary.common.upgrade.BaseUpgrade;
import com.vivo.upgradelibrary.common.upgrade.UpgradeObserver;
import com.vivo.upgradelibrary.common.install.ModuleRegistry;
import com.vivo.upgradelibrary.common.utils.SystemUtils;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.util.HashMap;

public final class ModuleBridgeManager {

    private Application application;

    private IIdentifierInter identifierInter;

    private UpgradeUiCallback downloadListener;

    private DeviceInfoProvider deviceInfoProvider;

    private OnInstallCallback installCallback;

    private UpgradeObserver upgradeObserver;

    private HashArithmetic pathResolver;

    private Class<? extends RequestBase<AppUpdateInfo>> taskClass;

    private Class<? extends AppUpdateInfo> updateInfoClass;

    private Class<? extends DeviceIdentifierProvider> reporterClass;

    /**
     * Stays 0 until resetVersionCode stores its fixed constant; nothing else here assigns it.
     */
    private int versionCode;

    private HashMap<Integer, Class<? extends BaseUpgrade>> moduleMap;

    private ModuleRegistry moduleRegistry;

    private ICountryCode countryCode;

    private String appKey;

    private String channelId;

    private UpgradeConfig upgradeConfig;

    private CipherProvider securityCipher;

    private String sdkPackageName;

    private String sdkVersion;

    private ModuleBridgeManager() {
    }

    /**
     * The nested holder class is initialized on first access, so the single instance is created
     * lazily and thread-safely under JVM class-initialization rules.
     */
    public static ModuleBridgeManager getInstance() {
        return ModuleBridgeHolder.instance;
    }

    private static final class ModuleBridgeHolder {
        private static ModuleBridgeManager instance = new ModuleBridgeManager();
    }

    /**
     * The application is stored before the check, so getContext works even when this returns
     * false. False skips the PathManager and talk-back setup; it happens when package info cannot
     * be read and none was loaded before.
     */
    public boolean initialize(Application application) {
        this.application = application;
        if (!PackageInfoManager.getInstance().loadPackageInfo(application)) {
            return false;
        }
        PathManager.getInstance().setContext(application);
        SystemUtils.updateTalkBackState();
        return true;
    }

    /**
     * Null before initialize; otherwise prefers the application context and falls back to the
     * Application itself when that is null.
     */
    public Context getContext() {
        if (this.application == null) {
            return null;
        }
        return (this.application.getApplicationContext() == null) ? this.application :
                this.application.getApplicationContext();
    }

    public OnInstallCallback getInstallCallback() {
        return this.installCallback;
    }

    public void setInstallCallback(OnInstallCallback installCallback) {
        this.installCallback = installCallback;
    }

    /**
     * The new listener is told to dismiss its dialog at once; null clears the field, and
     * getDownloadListener later puts a no-op listener in its place.
     */
    public void setDownloadListener(UpgradeUiCallback downloadListener) {
        this.downloadListener = downloadListener;
        if (this.downloadListener != null) {
            this.downloadListener.dismissDialog();
        }
    }

    public void setDeviceInfoProvider(DeviceInfoProvider deviceInfoProvider) {
        this.deviceInfoProvider = deviceInfoProvider;
    }

    /**
     * Null installs an EmptyIdentifierProvider, so after any call to this setter
     * getIdentifierInter is non-null; before the first call it returns null.
     */
    public void setIdentifierInter(IIdentifierInter identifierInter) {
        if (identifierInter == null) {
            this.identifierInter = new EmptyIdentifierProvider(this);
        } else {
            this.identifierInter = identifierInter;
        }
    }

    public IIdentifierInter getIdentifierInter() {
        return identifierInter;
    }

    /**
     * Lazily substitutes a NoOpDownloadListener, so callers never get null, but UI requests then
     * do nothing.
     */
    public UpgradeUiCallback getDownloadListener() {
        if (this.downloadListener == null) {
            this.downloadListener = new NoOpDownloadListener(this);
        }
        return this.downloadListener;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    /**
     * Empty string when no provider is set; otherwise delegates with the stored application, which
     * is null if initialize never ran.
     */
    public String getDeviceId() {
        if (this.deviceInfoProvider == null) {
            return "";
        }
        return this.deviceInfoProvider.getDeviceId(this.application);
    }

    public String getDeviceSerial() {
        if (this.deviceInfoProvider == null) {
            return "";
        }
        return this.deviceInfoProvider.getDeviceSerial(this.application);
    }

    /**
     * Null is ignored, so once an observer is set this method cannot clear it.
     */
    public void setUpgradeObserver(UpgradeObserver upgradeObserver) {
        if (upgradeObserver != null) {
            this.upgradeObserver = upgradeObserver;
        }
    }

    public UpgradeObserver getUpgradeObserver() {
        return upgradeObserver;
    }

    public void setPathResolver(HashArithmetic pathResolver) {
        this.pathResolver = pathResolver;
    }

    /**
     * Falls back to PathResolverImpl, whose methods return empty strings, and keeps it for later
     * calls.
     */
    public HashArithmetic getPathResolver() {
        if (this.pathResolver == null) {
            this.pathResolver = new PathResolverImpl(this);
        }
        return this.pathResolver;
    }

    public void setTaskClass(Class<? extends RequestBase<AppUpdateInfo>> taskClass) {
        this.taskClass = taskClass;
    }

    /**
     * Builds a new request on each call. If no class was set or it has no usable no-arg
     * constructor, the throwable is logged and null is returned, so callers must check.
     */
    public RequestBase<AppUpdateInfo> createTask() {
        RequestBase<AppUpdateInfo> request = null;
        try {
            request = this.taskClass.getDeclaredConstructor().newInstance();
        } catch (Throwable th) {
            LogUtil.error("ModuleBridgeManager", "Exception:" + th, th);
        }
        return request;
    }

    public void setUpdateInfoClass(Class<? extends AppUpdateInfo> updateInfoClass) {
        this.updateInfoClass = updateInfoClass;
    }

    public ModuleRegistry getModuleRegistry() {
        return moduleRegistry;
    }

    public void setModuleRegistry(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    public void setReporterClass(Class<? extends DeviceIdentifierProvider> reporterClass) {
        this.reporterClass = reporterClass;
    }

    /**
     * Unlike createTask, a failure here yields a NoOpParamsReporter instead of null, so the result
     * is never null.
     */
    public DeviceIdentifierProvider createReporter() {
        try {
            return this.reporterClass.getDeclaredConstructor().newInstance();
        } catch (Throwable th) {
            LogUtil.error("ModuleBridgeManager", "Exception:" + th, th);
            return new NoOpParamsReporter(this);
        }
    }

    /**
     * Uses the same reflective pattern as createTask: a missing or unconstructable class is logged
     * and gives null.
     */
    public AppUpdateInfo createUpdateInfo() {
        AppUpdateInfo info = null;
        try {
            info = updateInfoClass.getDeclaredConstructor().newInstance();
        } catch (Throwable th) {
            LogUtil.error("ModuleBridgeManager", "Exception:" + th, th);
        }
        return info;
    }

    public HashMap<Integer, Class<? extends BaseUpgrade>> getModuleMap() {
        return moduleMap;
    }

    public void setModuleMap(HashMap<Integer, Class<? extends BaseUpgrade>> moduleMap) {
        this.moduleMap = moduleMap;
    }

    public ICountryCode getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(ICountryCode countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * getVersionCode returns 0 until this has run.
     */
    public void resetVersionCode() {
        this.versionCode = 10000400;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Lazily creates an EmptyUpgradeConfig; setModule writes the same field, so a later setModule
     * replaces this default.
     */
    public UpgradeConfig getUpgradeConfig() {
        if (this.upgradeConfig == null) {
            this.upgradeConfig = new EmptyUpgradeConfig(this);
        }
        return this.upgradeConfig;
    }

    public void setSecurityCipher(CipherProvider securityCipher) {
        this.securityCipher = securityCipher;
    }

    /**
     * Has no default: returns null unless setSecurityCipher was called.
     */
    public CipherProvider getSecurityCipher() {
        return securityCipher;
    }

    public void setSdkPackageName(String sdkPackageName) {
        this.sdkPackageName = sdkPackageName;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setModule(UpgradeConfig module) {
        this.upgradeConfig = module;
    }

    /**
     * Not held in a field; returns the EventReporter singleton on each call.
     */
    public EventReporter getReporter() {
        return EventReporter.getInstance();
    }

}
