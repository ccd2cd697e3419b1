/*
 * Builds a dynamic proxy that implements the interfaces PlatformCipher2 declares and forwards
 * every call except toString to a PlatformCipher2 instance looked up on the first forwarded call.
 * The lookup runs under double-checked locking on the handler, so concurrent first calls share a
 * single lookup. A null lookup result is kept, and every later forwarded call then fails with code
 * -1000. Exceptions from the target are unwrapped from InvocationTargetException and rethrown as
 * SecurityKeyException, keeping the target's own exception when it already is one.
 */
package com.vivo.seckeysdk.platform;

import android.content.Context;

import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.SecurityKeyLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 反射代理
 * 用于代理 PlatformCipher 的实例, 目标在首次调用时才创建.
 */
public final class PlatformCipherProxy implements InvocationHandler {

    private static final String TAG = "PlatformCipherProxy";
    /**
     * Volatile so the unlocked first check sees the write made inside the lock; it is set even
     * when the lookup returns null, so the lookup runs at most once per proxy.
     */
    private volatile boolean initialized = false;
    private PlatformCipher2 target = null;

    private final Context context;

    private PlatformCipherProxy(Context context) {
        this.context = context;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws SecurityKeyException {
        // Answered by the handler itself, so printing or logging the proxy does not trigger target
        // creation.
        if (method.getName().equals("toString")) {
            return toString();
        }

        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    SecurityKeyLogger.logDebug(TAG, "init target");
                    target = PlatformCipher2.getInstance(context);
                    initialized = true;
                }
            }
        }

        if (target == null) {
            SecurityKeyLogger.logWarning(TAG, "target is null");
            throw new SecurityKeyException("target is null", -1000);
        }

        try {
            return method.invoke(target, args);
        } catch (Throwable e) {
            Throwable ret = e;
            // Reflection wraps the target's own exception; unwrapping gives the real cause to log
            // and rethrow.
            if (ret instanceof InvocationTargetException) {
                ret = ret.getCause();
            }
            SecurityKeyLogger.logWarning(TAG, method.getName() + " invoke error, msg=" + ret.toString());
            if (ret instanceof SecurityKeyException) {
                throw (SecurityKeyException) ret;
            }

            throw new SecurityKeyException(ret, -1000);
        }
    }

    /**
     * Returns null for a null context or a missing class loader; no target is created here.
     */
    public static PlatformCipher createProxy(Context context) {
        if (context == null) {
            return null;
        }

        ClassLoader loader = PlatformCipher2.class.getClassLoader();
        if (loader == null) {
            SecurityKeyLogger.logWarning(TAG, "classLoader is null");
            return null;
        }

        PlatformCipherProxy cipherProxy = new PlatformCipherProxy(context);
        // The cast holds only if one of the interfaces PlatformCipher2 directly declares is
        // PlatformCipher or extends it.
        return (PlatformCipher) Proxy.newProxyInstance(loader, PlatformCipher2.class.getInterfaces(), cipherProxy);
    }
}
