package com.vivo.upgradelibrary.common.interfaces;

/**
 * Country code source a host may hand to the SDK; it is only kept by ModuleBridgeManager.
 */
public interface ICountryCode {
}
