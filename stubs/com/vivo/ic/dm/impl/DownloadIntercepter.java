package com.vivo.ic.dm.impl;

/**
 * Stand-in for the maker's download library hook com.vivo.ic.dm.impl.DownloadIntercepter: the app
 * may take over the engine's reaction to a network change (return true to intercept).
 */
public interface DownloadIntercepter {
    boolean handleNetChange();

    boolean handleMediaMounted();
}
