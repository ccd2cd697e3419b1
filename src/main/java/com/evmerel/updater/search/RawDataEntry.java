package com.evmerel.updater.search;

import android.content.Context;
import android.provider.SearchIndexableData;

/**
 * One raw (non-XML) search entry, the raw sibling of PayloadSearchResource: the texts of the
 * platform raw columns plus an optional ResultPayload.
 */
public class RawDataEntry extends SearchIndexableData {
    public String title;
    public String summaryOn;
    public String summaryOff;
    public String entries;
    public String keywords;
    public String screenTitle;
    /**
     * Optional and may stay null. All fields are set directly by the caller after construction.
     */
    public ResultPayload payload;

    public RawDataEntry(Context context) {
        super(context);
    }
}
