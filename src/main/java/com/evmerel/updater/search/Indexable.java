/*
 * Declares the three lookups a search index provider answers for a given Context: raw data
 * entries, XML resources and the keys to leave out of indexing.
 */
package com.evmerel.updater.search;

import android.content.Context;

import java.util.List;

public interface Indexable {
    public static interface SearchIndexProvider {
        List<RawDataEntry> getRawDataToIndex(Context context, boolean enabled);

        List<PayloadSearchResource> getXmlResourcesToIndex(Context context, boolean enabled);

        List<String> getNonIndexableKeys(Context context);
    }
}
