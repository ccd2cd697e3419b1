/*
 * Process-wide factory that creates a BaseUpgrade subclass by reflection, picking the class from a
 * level-to-class map by the builder's level.
 */
package com.vivo.upgradelibrary.common.upgrade;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import com.vivo.upgradelibrary.common.log.LogUtil;

public class UpgradeFactory {
    private static volatile UpgradeFactory upgradeFactory;
    private Map<Integer, Class<? extends BaseUpgrade>> upgradeClasses = null ;

    private UpgradeFactory(HashMap upgradeClass) {
        upgradeClasses = upgradeClass;
    }

    /**
     * Double-checked locking on the volatile field: only the first call's map is kept, and the
     * arguments of later calls are ignored.
     */
    public static UpgradeFactory getInstance(HashMap upgradeClass) {
        if (upgradeFactory == null) {
            synchronized (UpgradeFactory.class) {
                if (upgradeFactory == null) {
                    upgradeFactory = new UpgradeFactory(upgradeClass);
                }
            }
        }
        return upgradeFactory;
    }

    public final BaseUpgrade createUpgrade(BaseUpgrade.Builder builder) {
        // A null map from that first call makes every creation return null.
        if (upgradeClasses == null) {
            LogUtil.w("UpgradeFactory", "maybe not call method init!");
            return null;
        }

        LogUtil.i("UpgradeFactory", "getUpgrade:" + builder.getLevel());

        BaseUpgrade instance = null;
        try {
            Class<? extends BaseUpgrade> clazz = upgradeClasses.get(builder.getLevel());
            // The subclass must declare a constructor taking a Builder; a missing map entry, a
            // missing constructor or a throwing constructor is caught and logged, and the method
            // returns null.
            Constructor<? extends BaseUpgrade> constructor = clazz.getDeclaredConstructor(BaseUpgrade.Builder.class);
            LogUtil.i("UpgradeFactory", "createNewInstance " + clazz.getSimpleName());
            instance = constructor.newInstance(builder);
        } catch (Exception e) {
            LogUtil.w("UpgradeFactory", "Exception:" + e);
        }

        return instance;
    }

}
