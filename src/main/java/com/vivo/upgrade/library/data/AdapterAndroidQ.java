/*
 * Declares four String getters for implementations to supply; it defines no behavior itself.
 */
package com.vivo.upgrade.library.data;

public interface AdapterAndroidQ {

    String getOaid();

    String getVaid();

    String getAaid();

    String getGuid();
}
