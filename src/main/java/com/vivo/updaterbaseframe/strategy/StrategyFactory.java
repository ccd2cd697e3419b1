/*
 * Keeps one process-wide, ordered chain of BaseStrategy objects and forwards every lifecycle
 * callback to them, while itself being a BaseStrategy, so callers can treat the whole chain as a
 * single strategy. getInstance builds the one instance on its first call and binds it to the
 * application context. Strategies then join through addStrategy, which creates them by reflection
 * and keeps them only if isStrategyEffect is true, or through addStrategyBean, and each one is
 * handed this factory. Every dispatch method walks the holders in insertion order and returns true
 * as soon as a strategy returns true while its holder reports paused; otherwise the base-class
 * result decides. Broadcast actions use a separate per-action map, so only strategies registered
 * for an action are asked about it.
 */
package com.vivo.updaterbaseframe.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.updaterbaseframe.bean.StrategyHolder;
import com.vivo.updaterbaseframe.bean.UpdateConfig;
import com.vivo.updaterbaseframe.bean.UpdateInfo2;
import com.vivo.updaterbaseframe.utils.BaseFrameUtils;
import com.vivo.updaterbaseframe.utils.LogUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Works as a composite. It extends BaseStrategy, so any callback it forwards can also be invoked
 * on the factory directly. The base-class implementation supplies the fallback result of each
 * callback once no strategy has stopped the chain.
 */
public class StrategyFactory extends BaseStrategy {

    /**
     * The one shared instance, created lazily by getInstance while the class lock is held; it
     * stays null until the first getInstance call.
     */
    private static StrategyFactory instance;
    /**
     * Ordered chain walked by every dispatch method except onStaticBroadCastReceive. Insertion
     * order is the order in which strategies are asked, so an earlier paused strategy can keep
     * later ones from running. It is changed only through add and removeStrategy.
     */
    private ArrayList<StrategyHolder> strategyBeans;
    /**
     * Maps a broadcast action string to the holders registered for it. These holders are new
     * StrategyHolder objects created by registerStaticBroadcast, distinct from the holder objects
     * kept in strategyBeans.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<StrategyHolder>> staticReceivers;
    /**
     * Application context captured by init and passed to each strategy that addStrategy creates.
     * It is set only through init, which is private and called only from getInstance.
     */
    private Context strategyContext;

    /**
     * Only allocates the two containers and sets no context. On an instance built this way,
     * addStrategy passes a null context to the strategies it creates.
     */
    public StrategyFactory() {
        strategyBeans = new ArrayList<>();
        staticReceivers = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance. The
     * context argument is used only on the first call, where its application context becomes the
     * factory's context; later calls ignore the argument entirely. A null context on the first
     * call throws NullPointerException from getApplicationContext.
     */
    public synchronized static StrategyFactory getInstance(Context context) {
        if (instance == null) {
            instance = new StrategyFactory();
            Context appContext = context.getApplicationContext();

            // init runs after the field is assigned but before the instance is returned. Because
            // the whole method holds the class lock, no other getInstance caller can obtain the
            // instance before its context is set.
            instance.init(appContext);
        }
        return instance;
    }

    /**
     * Appends the holder without checking for null or for duplicates, so adding the same strategy
     * twice makes it answer each callback twice. It then hands this factory to the strategy
     * through setStrategyFactory, but only when both the holder and its strategy are non-null.
     */
    private synchronized void add(StrategyHolder strategyBean) {
        strategyBeans.add(strategyBean);
        if (strategyBean != null && strategyBean.getStrategy() != null) {
            strategyBean.getStrategy().setStrategyFactory(this);
        }
    }

    /**
     * Matches by reference, not by equals, and removes every holder that wraps that strategy, so a
     * strategy added twice is fully removed in one call. The iterator's remove keeps the loop
     * valid while entries are deleted. Entries in staticReceivers are not touched, so broadcast
     * registrations of a removed strategy stay in place.
     */
    public synchronized void removeStrategy(BaseStrategy strategy) {
        if (strategyBeans != null && strategyBeans.size() > 0) {
            Iterator<StrategyHolder> iterator = strategyBeans.iterator();
            while (iterator.hasNext()) {
                if (strategy == iterator.next().getStrategy()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Stores the context in two places: strategyContext for the strategies that addStrategy
     * builds, and the base-class context through setContext for the factory's own role as a
     * strategy.
     */
    private void init(Context context) {
        strategyContext = context;
        this.setContext(context);
    }

    /**
     * Creates the strategy reflectively through Class.newInstance, so cls must be a BaseStrategy
     * subclass with an accessible no-argument constructor. The context is set before
     * isStrategyEffect is asked, so that check can already read it; a strategy that reports false
     * is dropped and never joins the chain. Any failure, such as a missing constructor or a class
     * that is not a BaseStrategy (ClassCastException), is only logged, so the caller gets no
     * signal that nothing was added.
     */
    public void addStrategy(Class cls) {
        try {
            BaseStrategy strategy = (BaseStrategy) cls.newInstance();
            strategy.setContext(strategyContext);
            if (strategy.isStrategyEffect()) {
                add(new StrategyHolder(strategy));
            }
        } catch (Exception e) {
            LogUtils2.logError("Updater/StrategyFactory", "init exception " + e);
        }
    }

    /**
     * Adds a caller-built holder as it is. It skips both the isStrategyEffect check and the
     * context setup that addStrategy performs, so the caller is responsible for both.
     */
    public void addStrategyBean(StrategyHolder strategyBean) {
        add(strategyBean);
    }

    /**
     * Compares exact runtime classes, so asking for a superclass of a registered strategy finds
     * nothing. It returns the first match in chain order, or null when no strategy of that exact
     * class is present.
     */
    public BaseStrategy getStrategy(Class cls) {
        for (StrategyHolder strategyBean : strategyBeans) {
            if (strategyBean.getStrategy() != null
                    && cls == strategyBean.getStrategy().getClass()) {
                return strategyBean.getStrategy();
            }
        }
        return null;
    }

    /**
     * Keeps at most one holder per strategy per action, compared by reference. Example:
     * registering strategy S for action "A" twice leaves a single holder in the "A" queue, while
     * registering S for "A" and for "B" gives one holder in each queue. A strategy does not have
     * to be in strategyBeans to receive broadcasts.
     */
    public synchronized void registerStaticBroadcast(BaseStrategy strategy, String action) {
        if (staticReceivers.containsKey(action)) {
            ConcurrentLinkedQueue<StrategyHolder> staticReceiver = staticReceivers.get(action);
            for (StrategyHolder strategyBean : staticReceiver) {
                if (strategyBean != null && strategy == strategyBean.getStrategy()) {
                    //the strategy has already registered
                    return;
                }
            }
            // Appends to the existing queue, so broadcast receivers are asked in the order they
            // registered for that action.
            staticReceivers.get(action).add(new StrategyHolder(strategy));
        } else {
            // The first registration for an action creates its queue. The method-level lock keeps
            // two concurrent first registrations for the same action from each building a queue,
            // with one put replacing the other.
            ConcurrentLinkedQueue<StrategyHolder> strategies = new ConcurrentLinkedQueue<StrategyHolder>();
            strategies.add(new StrategyHolder(strategy));
            staticReceivers.put(action, strategies);
        }
    }

    /**
     * The actions registered through registerStaticBroadcast so far.
     */
    public Set<String> getStaticBroadcastActions() {
        // Returns the map's live key view rather than a copy. Actions registered later appear in
        // it, and removing a key through the returned set also drops that action's receivers from
        // the map.
        return staticReceivers.keySet();
    }

    /**
     * Sets the pattern followed by every dispatch method below. Each holder is visited in order,
     * and a strategy that returns true stops the chain only when its holder is paused; the method
     * then returns true and neither later strategies nor the base class run. Example with
     * strategies A, B and C: if B returns true and B's holder is paused, C is skipped and the
     * result is true. If B returns true but is not paused, C still runs, B's answer is discarded
     * and the result comes from super.
     */
    @Override
    public boolean onCommonStrategy(int type, Object object) {
        LogUtils2.logEvent("onCommonStrategy " + type);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onCommonStrategy(type, object);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        // Reached when no paused strategy claimed the event, including when the chain is empty.
        // The answer is whatever the base class returns, no matter what the strategies returned
        // before.
        return super.onCommonStrategy(type, object);
    }

    /**
     * Each strategy receives the same caller type and class name strings; only the caller type is
     * written to the log.
     */
    @Override
    public boolean onTaskPreExecute(String callerType, String className) {
        LogUtils2.logEvent("onTaskPreExecute " + callerType);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onTaskPreExecute(callerType, className);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onTaskPreExecute(callerType, className);
    }

    /**
     * The result code is logged together with the caller type and is forwarded unchanged, so every
     * strategy and the base class see the same code.
     */
    @Override
    public boolean onServerRequestSucceed(String callerType, String className, int resultCode) {
        LogUtils2.logEvent("onServerRequestSucceed " + callerType + ", resultCode=" + resultCode);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onServerRequestSucceed(callerType, className, resultCode);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onServerRequestSucceed(callerType, className, resultCode);
    }

    /**
     * Unlike the success path, the log line carries only the caller type; resultCode and
     * errorMessage are forwarded unchanged but are not logged here.
     */
    @Override
    public boolean onServerRequestFailed(String callerType, String className, int resultCode, String errorMessage) {
        LogUtils2.logEvent("onServerRequestFailed " + callerType);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onServerRequestFailed(callerType, className, resultCode, errorMessage);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onServerRequestFailed(callerType, className, resultCode, errorMessage);
    }

    /**
     * A strategy can keep the base-class failure handling from running only by returning true
     * while its holder is paused; returning true alone does not stop it.
     */
    @Override
    public boolean onTaskFailed(String callerType, String className) {
        LogUtils2.logEvent("onTaskFailed " + callerType);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onTaskFailed(callerType, className);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onTaskFailed(callerType, className);
    }

    /**
     * The varargs array arg2 is passed on as one array object, so every strategy and the base
     * class receive the same array instance and see any element changes made by an earlier
     * strategy.
     */
    @Override
    public boolean onTaskDoInBackground(String callerType, String className, Void... arg2) {
        LogUtils2.logEvent("onTaskFailed " + callerType);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onTaskDoInBackground(callerType, className, arg2);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onTaskDoInBackground(callerType, className, arg2);
    }

    /**
     * arg2 is forwarded unchanged to each strategy and then to super, so every participant sees
     * the same string.
     */
    @Override
    public boolean onTaskonPostExecute(String callerType, String className, String arg2) {
        LogUtils2.logEvent("onTaskFailed " + callerType);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onTaskonPostExecute(callerType, className, arg2);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onTaskonPostExecute(callerType, className, arg2);
    }

    /**
     * The int flag isSystemInstall and packageId pass through as they are. The same UpdateInfo2
     * object goes to every strategy, so changes one strategy makes to it are visible to later
     * strategies and to super.
     */
    @Override
    public boolean onInstallTrigger(String callerType, int isSystemInstall, int packageId, UpdateInfo2 updateInfo2) {
        LogUtils2.logEvent("onInstallTriger " + callerType);
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInstallTrigger(callerType, isSystemInstall, packageId, updateInfo2);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInstallTrigger(callerType, isSystemInstall, packageId, updateInfo2);
    }

    /**
     * All eight arguments are forwarded in the same order to each strategy and to super. info2 and
     * loadingInfo are shared object references, so no participant gets a private copy.
     */
    @Override
    public boolean onNewUpdatePackageChecked(UpdateInfo2 info2, UpdateInfo2 loadingInfo, boolean deltaToAllPackage,
                                             boolean isLoadingDeltaUpgrade, boolean errorUpgrade,
                                             boolean loadingInstallPromptEnable,
                                             boolean isLoadingBreakpointTransfer, boolean success) {
        LogUtils2.logEvent("onNewUpdatePackageChecked");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onNewUpdatePackageChecked(info2, loadingInfo,
                        deltaToAllPackage, isLoadingDeltaUpgrade, errorUpgrade,
                        loadingInstallPromptEnable, isLoadingBreakpointTransfer, success);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onNewUpdatePackageChecked(info2, loadingInfo,
                deltaToAllPackage,
                isLoadingDeltaUpgrade, errorUpgrade, loadingInstallPromptEnable,
                isLoadingBreakpointTransfer, success);
    }

    /**
     * Pass-through overrides of the base-class accessors; they add no behavior, and the factory
     * reference and context are stored by BaseStrategy.
     */
    @Override
    public void setStrategyFactory(StrategyFactory strategyFactory) {
        super.setStrategyFactory(strategyFactory);
    }

    /**
     * Keeps the base-class protected visibility, so only code in this package or in subclasses can
     * read the factory reference.
     */
    @Override
    protected StrategyFactory getStrategyFactory() {
        return super.getStrategyFactory();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
    }

    /**
     * Logs each query, but the answer comes only from the base class and does not reflect the
     * strategies in the chain.
     */
    @Override
    public boolean isStrategyEffect() {
        LogUtils2.logEvent("isStrategyEffect");
        return super.isStrategyEffect();
    }

    /**
     * Logs, then changes only the factory's own base-class flag. Strategies already in the chain
     * keep their own flags and keep receiving callbacks.
     */
    @Override
    public void setStrategyEffect(boolean effect) {
        LogUtils2.logEvent("setStrategyEffect");
        super.setStrategyEffect(effect);
    }

    /**
     * Takes no arguments; each strategy is asked in chain order, and an empty chain goes straight
     * to the base class.
     */
    @Override
    public boolean onAppFeatureSetUp() {
        LogUtils2.logEvent("onAppFeaterSetUp");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onAppFeatureSetUp();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onAppFeatureSetUp();
    }

    /**
     * The silent-mode flag and the check type string go unchanged to every strategy and then to
     * super.
     */
    @Override
    public boolean onCheckStart(boolean isSilentCheckMode, String updateCheckType) {
        LogUtils2.logEvent("onCheckstart");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onCheckStart(isSilentCheckMode, updateCheckType);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onCheckStart(isSilentCheckMode, updateCheckType);
    }

    /**
     * All ten arguments are forwarded positionally, so a strategy override has to keep the same
     * parameter order. The UpdateInfo2 arguments are shared references across the chain.
     */
    @Override
    public boolean onCheckEnd(int updateResult, boolean isSilentCheckMode, UpdateInfo2 systemUpdateInfo2,
                              UpdateInfo2 passiveApkUpdateInfo2,
                              UpdateInfo2 activeUpdateInfo2, UpdateInfo2 activeApkUpdateInfo2,
                              UpdateInfo2 activeAppStoreUpdateInfo2,
                              UpdateInfo2 news, String appStoreName, BaseFrameUtils.CheckTrigeType checkTrigeType) {
        LogUtils2.logEvent("onCheckEnd");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onCheckEnd(updateResult, isSilentCheckMode, systemUpdateInfo2,
                        passiveApkUpdateInfo2, activeUpdateInfo2, activeApkUpdateInfo2,
                        activeAppStoreUpdateInfo2, news, appStoreName, checkTrigeType);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onCheckEnd(updateResult, isSilentCheckMode, systemUpdateInfo2,
                passiveApkUpdateInfo2, activeUpdateInfo2, activeApkUpdateInfo2,
                activeAppStoreUpdateInfo2, news, appStoreName, checkTrigeType);
    }

    /**
     * With no arguments, the only way a strategy can affect the result is by returning true while
     * paused.
     */
    @Override
    public boolean onBootComplete() {
        LogUtils2.logEvent("onBootComplete");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onBootComplete();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onBootComplete();
    }

    /**
     * Same stop rule as the other callbacks: if a paused strategy returns true, later strategies
     * are not told about the event.
     */
    @Override
    public boolean onShutdown() {
        LogUtils2.logEvent("onShutdown");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onShutdown();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onShutdown();
    }

    /**
     * Forwards the logic tag, caller type, package type and install strategy unchanged; the logged
     * event name differs from the method name.
     */
    @Override
    public boolean onInStallPackageStart(String logicTag, String callerType, String packageType, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils2.logEvent("onUpdateStart");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInStallPackageStart(logicTag, callerType, packageType, installStrategy);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInStallPackageStart(logicTag, callerType, packageType, installStrategy);

    }

    /**
     * The four arguments match those of onInStallPackageStart, so a strategy can pair the start
     * and success events through the same values.
     */
    @Override
    public boolean onInstallPackageSucceed(String logicTag, String callerType, String packageType, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils2.logEvent("onInstallPackageSucceed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInstallPackageSucceed(logicTag, callerType, packageType, installStrategy);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInstallPackageSucceed(logicTag, callerType, packageType, installStrategy);
    }

    /**
     * errorCode is forwarded as received; the factory neither checks nor maps it.
     */
    @Override
    public boolean onInstallPackageFailed(String logicTag, String callerType, String packageType, int errorCode, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils2.logEvent("onInstallPackageFailed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInstallPackageFailed(logicTag, callerType, packageType, errorCode, installStrategy);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInstallPackageFailed(logicTag, callerType, packageType, errorCode, installStrategy);
    }

    /**
     * operation is an int forwarded as received; the factory does not look at its value.
     */
    @Override
    public boolean onInstallPacakgeResume(String logicTag, String callerType, String packageType, int operation, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils2.logEvent("onInstallPacakgeResume");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInstallPacakgeResume(logicTag, callerType, packageType, operation, installStrategy);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInstallPacakgeResume(logicTag, callerType, packageType, operation, installStrategy);
    }

    /**
     * Same argument shape as onInstallPackageFailed; errorCode passes through untouched.
     */
    @Override
    public boolean onInstallPackagePaused(String logicTag, String callerType, String packageType, int errorCode, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils2.logEvent("onInstallPackagePaused");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInstallPackagePaused(logicTag, callerType, packageType, errorCode, installStrategy);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInstallPackagePaused(logicTag, callerType, packageType, errorCode, installStrategy);
    }

    /**
     * Same argument shape as the failed and paused callbacks, with the same stop rule.
     */
    @Override
    public boolean onInstallPackageCanceled(String logicTag, String callerType, String packageType, int errorCode, BaseFrameUtils.InstallStrategy installStrategy) {
        LogUtils2.logEvent("onInstallPackageCanceled");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onInstallPackageCanceled(logicTag, callerType, packageType, errorCode, installStrategy);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onInstallPackageCanceled(logicTag, callerType, packageType, errorCode, installStrategy);
    }

    /**
     * updateMethod is an enum value from BaseFrameUtils, forwarded unchanged to each strategy and
     * to super.
     */
    @Override
    public boolean onSystemUpdateStart(String logicTag, String callerType, String packageType, BaseFrameUtils.UpdateMethod updateMethod) {
        LogUtils2.logEvent("onSystemUpdateStart");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onSystemUpdateStart(logicTag, callerType, packageType, updateMethod);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onSystemUpdateStart(logicTag, callerType, packageType, updateMethod);
    }

    /**
     * Receives only the logic tag and update method, fewer arguments than the start callback.
     */
    @Override
    public boolean onSystemUpdateSucceed(String logicTag, BaseFrameUtils.UpdateMethod updateMethod) {
        LogUtils2.logEvent("onSystemUpdateSucceed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onSystemUpdateSucceed(logicTag, updateMethod);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onSystemUpdateSucceed(logicTag, updateMethod);
    }

    /**
     * The three string arguments are forwarded in the order received; no strategy sees them
     * reordered or trimmed.
     */
    @Override
    public boolean onSystemUpdateFailed(String logicTag, String update_local_fail, String updateFailedReason, String otaUpdatePackageFileName, BaseFrameUtils.UpdateMethod updateMethod) {
        LogUtils2.logEvent("onSystemUpdateFailed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onSystemUpdateFailed(logicTag, update_local_fail, updateFailedReason,
                        otaUpdatePackageFileName, updateMethod);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onSystemUpdateFailed(logicTag, update_local_fail, updateFailedReason,
                otaUpdatePackageFileName, updateMethod);
    }

    /**
     * The same ArrayList instance is passed to every strategy and to super, so entries added or
     * removed by an earlier strategy are what later strategies and the base class see.
     */
    @Override
    public boolean onDownloadStart(ArrayList<UpdateConfig> arrayList) {
        LogUtils2.logEvent("onDownloadStart");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadStart(arrayList);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadStart(arrayList);
    }

    /**
     * packageName, the resume flag and the trigger type go unchanged to each strategy.
     */
    @Override
    public boolean onDownloadResume(String packageName, boolean isResume, String updateTrigeType) {
        LogUtils2.logEvent("onDownloadResume");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadResume(packageName, isResume, updateTrigeType);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadResume(packageName, isResume, updateTrigeType);
    }

    /**
     * downloadSizeForShow is a long forwarded without conversion, so no strategy sees a narrowed
     * value.
     */
    @Override
    public boolean onDownloadStatusChanged(int downloadStatus, int imageType, long downloadSizeForShow) {
        LogUtils2.logEvent("onDownloadStatusChanged");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadStatusChanged(downloadStatus, imageType, downloadSizeForShow);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadStatusChanged(downloadStatus, imageType, downloadSizeForShow);
    }

    /**
     * Both UpdateInfo2 objects are shared references; token and imageType are copied as primitive
     * values.
     */
    @Override
    public boolean onDownloadSucceed(UpdateInfo2 updateInfo2, UpdateInfo2 updateInfo2OfPassive, int token, int imageType) {
        LogUtils2.logEvent("onDownloadSucceed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadSucceed(updateInfo2, updateInfo2OfPassive, token, imageType);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadSucceed(updateInfo2, updateInfo2OfPassive, token, imageType);
    }

    /**
     * Six arguments are forwarded in order; a paused strategy returning true keeps the base-class
     * handling of the failure from running.
     */
    @Override
    public boolean onDownloadFailed(UpdateInfo2 updateInfo2, UpdateInfo2 updateInfo2OfPassive, String downloadFailedReason, int errorCode, int token, String updateTrigeType) {
        LogUtils2.logEvent("onDownloadFailed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadFailed(updateInfo2, updateInfo2OfPassive, downloadFailedReason, errorCode, token, updateTrigeType);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadFailed(updateInfo2, updateInfo2OfPassive, downloadFailedReason, errorCode, token, updateTrigeType);
    }

    /**
     * No arguments; the base class answers when no paused strategy claims the event.
     */
    @Override
    public boolean onScreenOn() {
        LogUtils2.logEvent("onScreenOn");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onScreenOn();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onScreenOn();
    }

    /**
     * Mirrors onScreenOn with the same stop rule.
     */
    @Override
    public boolean onScreenOff() {
        LogUtils2.logEvent("onScreenOff");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onScreenOff();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onScreenOff();
    }

    /**
     * Unlike the other dispatch methods, this one never consults the base class.
     */
    @Override
    public boolean onScreenAction(boolean isScreenOn) {
        LogUtils2.logEvent("onScreenAction");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onScreenAction(isScreenOn);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        // Returns false instead of calling super, so the base-class onScreenAction is never
        // reached from the factory. The result is true only when a paused strategy claimed the
        // event.
        return false;
    }

    /**
     * keyguardLocked is passed unchanged to each strategy.
     */
    @Override
    public boolean onUserPresent(boolean keyguardLocked) {
        LogUtils2.logEvent("onUserPresent");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onUserPresent(keyguardLocked);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onUserPresent(keyguardLocked);
    }

    /**
     * Only strategies registered through registerStaticBroadcast for this exact action are asked,
     * not the main chain.
     */
    @Override
    public boolean onStaticBroadCastReceive(String action, Intent intent) {
        LogUtils2.logEvent("onStaticBroadCastReceive action: " + action);

        // A null intent, an empty or null action, or an action with no registration skips every
        // strategy and goes straight to super.
        if (intent != null && !TextUtils.isEmpty(action)
                && staticReceivers.containsKey(action)) {
            // This local queue hides the strategyBeans field within the block, so the loop below
            // walks the broadcast receivers, not the main chain. Iterating a ConcurrentLinkedQueue
            // tolerates registrations added during the loop.
            ConcurrentLinkedQueue<StrategyHolder> strategyBeans = staticReceivers.get(action);
            for (StrategyHolder strategyBean : strategyBeans) {
                BaseStrategy strategy = strategyBean.getStrategy();
                if (strategy != null) {
                    boolean ret = strategy.onStaticBroadCastReceive(action, intent);
                    if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                        return true;
                    }
                }
            }
        }
        // Reached after the receivers have run without a paused one claiming the broadcast, and
        // also in every case the guard above skipped.
        return super.onStaticBroadCastReceive(action, intent);
    }

    /**
     * The only dispatch method that writes no log event; it otherwise uses the same stop rule.
     */
    @Override
    public boolean exit() {
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.exit();
                if (ret && strategyBean.isPaused()) {
                    return true;
                }
            }
        }
        return super.exit();
    }


    /**
     * No arguments; each strategy is asked in chain order.
     */
    @Override
    public boolean onDownloadDelete() {
        LogUtils2.logEvent("onDownloadDelete");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadDelete();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadDelete();
    }

    /**
     * Both connection flags are forwarded unchanged to each strategy and to super.
     */
    @Override
    public boolean onNetworkChanged(boolean isConnect, boolean isConnectByMobileNet) {
        LogUtils2.logEvent("onNetworkChanged");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onNetworkChanged(isConnect, isConnectByMobileNet);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onNetworkChanged(isConnect, isConnectByMobileNet);
    }

    /**
     * preferenceKey and isChange go unchanged to each strategy; the factory does not filter by
     * key.
     */
    @Override
    public boolean onPreferenceChanged(String preferenceKey, boolean isChange) {
        LogUtils2.logEvent("onPreferenceChanged");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onPreferenceChanged(preferenceKey, isChange);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onPreferenceChanged(preferenceKey, isChange);
    }

    /**
     * Both UpdateInfo2 objects are shared references, so a strategy sees the same old and new
     * objects that the base class later receives.
     */
    @Override
    public boolean onPackageInfoChanged(UpdateInfo2 oldInfo2, UpdateInfo2 newInfo2) {
        LogUtils2.logEvent("onPackageInfoChanged");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onPackageInfoChanged(oldInfo2, newInfo2);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onPackageInfoChanged(oldInfo2, newInfo2);
    }

    /**
     * Passes the Activity class and its intent; the same Intent object goes to each strategy in
     * turn.
     */
    @Override
    public boolean onActivityCreated(Class<? extends Activity> activity, Intent intent) {
        LogUtils2.logEvent("onActivityCreated");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onActivityCreated(activity, intent);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onActivityCreated(activity, intent);
    }

    /**
     * Receives only the Activity class, no intent.
     */
    @Override
    public boolean onActivityResumed(Class<? extends Activity> activity) {
        LogUtils2.logEvent("onActivityResumed");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onActivityResumed(activity);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onActivityResumed(activity);
    }

    /**
     * localTag is forwarded as received.
     */
    @Override
    public boolean onDownloadHang(String localTag) {
        LogUtils2.logEvent("onDownloadHang");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onDownloadHang(localTag);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onDownloadHang(localTag);
    }

    /**
     * Seven flags and status values are forwarded positionally; the factory reads none of them
     * itself.
     */
    @Override
    public boolean onNoActivePackageExists(boolean isSystemUpdateInfoNull,
                                           boolean isActiveUpdateInfoNull,
                                           boolean systemUpdateInspectionFlag, int systemUpdateInfoStatus,
                                           boolean isLoadingDeltaUpdate, int activePackageStatus,
                                           boolean clearCacheFlag) {
        LogUtils2.logEvent("onNoActivePackageExists");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onNoActivePackageExists(isSystemUpdateInfoNull,
                        isActiveUpdateInfoNull,
                        systemUpdateInspectionFlag, systemUpdateInfoStatus,
                        isLoadingDeltaUpdate, activePackageStatus,
                        clearCacheFlag);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onNoActivePackageExists(isSystemUpdateInfoNull,
                isActiveUpdateInfoNull,
                systemUpdateInspectionFlag, systemUpdateInfoStatus,
                isLoadingDeltaUpdate, activePackageStatus,
                clearCacheFlag);
    }

    /**
     * Six arguments are forwarded positionally; as in the other callbacks, the factory only relays
     * them.
     */
    @Override
    public boolean onNoPassivePackageExists(boolean saltChanged, boolean isPassiveUpdateInfoNull,
                                            int passiveApkStatus, boolean fileExists,
                                            int updatePackVer, boolean clearCacheFlag) {
        LogUtils2.logEvent("onNoPassivePackageExists");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onNoPassivePackageExists(saltChanged, isPassiveUpdateInfoNull,
                        passiveApkStatus, fileExists,
                        updatePackVer, clearCacheFlag);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onNoPassivePackageExists(saltChanged, isPassiveUpdateInfoNull,
                passiveApkStatus, fileExists,
                updatePackVer, clearCacheFlag);
    }

    /**
     * Eight arguments pass through in order, and a strategy override must keep the same order.
     */
    @Override
    public boolean onPackageDeleteWhenNewChecked(boolean downloadSizeValid, boolean isPackageExist,
                                                 boolean versionNameSame, boolean hasVersionUpgraded,
                                                 int packageStatus, boolean isPackageFilePatched,
                                                 int currentPackageVersion, boolean clearCacheFlag) {
        LogUtils2.logEvent("onPackageDeleteWhenNewChecked");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onPackageDeleteWhenNewChecked(downloadSizeValid, isPackageExist,
                        versionNameSame, hasVersionUpgraded,
                        packageStatus, isPackageFilePatched,
                        currentPackageVersion, clearCacheFlag);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onPackageDeleteWhenNewChecked(downloadSizeValid, isPackageExist,
                versionNameSame, hasVersionUpgraded,
                packageStatus, isPackageFilePatched,
                currentPackageVersion, clearCacheFlag);
    }

    /**
     * The type parameter T is inferred from the call, and the same List instance goes to every
     * strategy and to super.
     */
    @Override
    public <T> boolean onPrivacyTermsChecked(List<T> list, int spaceRequest) {
        LogUtils2.logEvent("onPrivacyTermsChecked");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onPrivacyTermsChecked(list, spaceRequest);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onPrivacyTermsChecked(list, spaceRequest);

    }

    /**
     * The integer trigger type and the object are forwarded unchanged; the factory gives the type
     * code no meaning.
     */
    @Override
    public boolean onCustomizeStrategyTriger(int customizeTrigerType, Object object) {
        LogUtils2.logEvent("onCustomizeStrategyTriger");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onCustomizeStrategyTriger(customizeTrigerType, object);
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy 
                    return true;
                }
            }
        }
        return super.onCustomizeStrategyTriger(customizeTrigerType, object);
    }

    /**
     * Calls the base class before and after the chain, so the base-class onCotaActivated runs
     * twice whenever no paused strategy claims the event.
     */
    @Override
    public boolean onCotaActivated() {
        // This first base-class call runs before any strategy and its result is discarded; it runs
        // even when a paused strategy then stops the chain.
        super.onCotaActivated();
        LogUtils2.logEvent("onCotaActivated");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onCotaActivated();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy
                    return true;
                }
            }
        }
        // The second base-class call; its result is the method's result when no paused strategy
        // claimed the event.
        return super.onCotaActivated();
    }

    /**
     * Before the chain it runs both base-class onCotaCustTypeChanged and base-class
     * onCotaActivated. Example: when no paused strategy stops the chain, base-class
     * onCotaCustTypeChanged runs twice and base-class onCotaActivated once.
     */
    @Override
    public boolean onCotaCustTypeChanged() {
        super.onCotaCustTypeChanged();
        // Triggers the base-class activation handling directly. The strategies' own
        // onCotaActivated callbacks are not called from here.
        super.onCotaActivated();
        LogUtils2.logEvent("onCotaCustTypeChanged");
        for (StrategyHolder strategyBean : strategyBeans) {
            BaseStrategy strategy = strategyBean.getStrategy();
            if (strategy != null) {
                boolean ret = strategy.onCotaCustTypeChanged();
                if (ret && strategyBean.isPaused()) { //the strategy has been interrupted, intercepted the later strategy
                    return true;
                }
            }
        }
        // Second base-class call, whose result is returned; it is skipped when a paused strategy
        // returned true.
        return super.onCotaCustTypeChanged();

    }


}
