package com.vivo.upgradelibrary.upmode;

/**
 * State of an upgrade handed to an UpgradeStateCallBack.
 */
public final class UpGradeState {
}
