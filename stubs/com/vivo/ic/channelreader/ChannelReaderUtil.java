// Stand-in for the maker's channel SDK class com.vivo.ic.channelreader.ChannelReaderUtil, which is
// not available off the device. The upgrade SDK only probes that the class is present.
package com.vivo.ic.channelreader;

public class ChannelReaderUtil {
}
