package com.vivo.tipssdk.data;

/**
 * Server environment the SDK talks to.
 */
public enum NetEnv {
    ENV_USER,
    ENV_PRE,
    ENV_TEST
}
