package com.vivo.upgradelibrary.common.manager;

import com.vivo.upgradelibrary.common.manager.api.HashArithmetic;

/**
 * Default resolver; every method returns an empty string whatever it is given.
 */
final class PathResolverImpl implements HashArithmetic {
    final ModuleBridgeManager owner;

    PathResolverImpl(ModuleBridgeManager owner) {
        this.owner = owner;
    }

    @Override
    public String getFileHash(String path) {
        return "";
    }

    @Override
    public String getFileChecksum(String... paths) {
        return "";
    }

    @Override
    public String passThrough(String path) {
        return "";
    }

}
