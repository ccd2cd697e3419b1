// Stand-in for the maker's v2 patch SDK class com.vivo.patcher.v2.PatcherV2, which is not available
// off the device. The upgrade SDK only probes that the class is present.
package com.vivo.patcher.v2;

public class PatcherV2 {
}
