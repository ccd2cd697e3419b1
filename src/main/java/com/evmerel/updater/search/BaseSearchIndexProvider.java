/*
 * Default search index provider that supplies nothing: XML resources, raw data entries and the
 * sitemap all come back as null, and the non-indexable keys come back as an empty list, so callers
 * have to handle the nulls.
 */
package com.evmerel.updater.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BaseSearchIndexProvider implements Indexable.SearchIndexProvider {
    private static final String TAG = "BaseSearchIndex";

    public List<PayloadSearchResource> getXmlResourcesToIndex(Context context, boolean enabled) {
        return null;
    }

    public List<RawDataEntry> getRawDataToIndex(Context context, boolean enabled) {
        return null;
    }

    public List<Object> getSiteMapToIndex(Context context) {
        return null;
    }

    public List<String> getNonIndexableKeys(Context context) {
        return new ArrayList();
    }
}
