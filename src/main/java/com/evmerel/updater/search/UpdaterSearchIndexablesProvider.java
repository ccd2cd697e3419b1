/*
 * Answers the platform search indexer's content-provider queries by building in-memory cursors
 * from the settings screen's search index data provider. Each query ignores the requested
 * projection and always returns its full column set. XML and raw-data rows start with one of two
 * fixed integers chosen by CommonUtils.isUpdaterInMydevice(), and they end with the entry's
 * payload serialized to bytes.
 */
package com.evmerel.updater.search;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.provider.SearchIndexablesProvider;

import com.evmerel.updater.ui.fragment.SettingsFragment;
import com.evmerel.updater.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class UpdaterSearchIndexablesProvider extends SearchIndexablesProvider {
    private Handler handler = new Handler();

    /**
     * Returning true tells the platform that the provider loaded; it has no setup of its own.
     */
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryXmlResources(String[] projection) {
        // Each resource becomes one row whose slots follow the order of SearchColumns.XML_COLUMNS,
        // so reordering those columns means reordering these assignments.
        List<PayloadSearchResource> list = new ArrayList();
        list.addAll(SettingsFragment.SEARCH_INDEX_DATA_PROVIDER.getXmlResourcesToIndex(getContext(), true));
        MatrixCursor cursor = new MatrixCursor(SearchColumns.XML_COLUMNS);
        for (PayloadSearchResource val : list) {
            Object[] ref = new Object[SearchColumns.XML_COLUMNS.length];
            ref[0] = CommonUtils.isUpdaterInMydevice() ? Integer.valueOf(-700) : Integer.valueOf(-3100);
            ref[1] = Integer.valueOf(val.xmlResId);
            ref[2] = val.className;
            ref[3] = Integer.valueOf(val.iconResId);
            ref[4] = val.intentAction;
            ref[5] = val.intentTargetPackage;
            ref[6] = val.intentTargetClass;
            // Null when the resource has no payload, since toBytes passes null through.
            ref[7] = ResultPayloadSerializer.toBytes(val.payload);
            cursor.addRow(ref);
        }
        return cursor;
    }

    public Cursor queryRawData(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchColumns.RAW_COLUMNS);
        List<RawDataEntry> list = SettingsFragment.SEARCH_INDEX_DATA_PROVIDER.getRawDataToIndex(getContext(), true);
        // A provider with no raw data, such as the base provider returning null, yields an empty
        // cursor that still carries all RAW_COLUMNS headers.
        if (list == null) {
            return cursor;
        }
        for (RawDataEntry data : list) {
            Object[] ref = new Object[SearchColumns.RAW_COLUMNS.length];
            ref[0] = CommonUtils.isUpdaterInMydevice() ? Integer.valueOf(-700) : Integer.valueOf(-3100);
            ref[1] = data.title;
            ref[2] = data.summaryOn;
            ref[3] = data.summaryOff;
            ref[4] = data.entries;
            ref[5] = data.keywords;
            ref[6] = data.screenTitle;
            ref[7] = data.className;
            ref[8] = Integer.valueOf(data.iconResId);
            ref[9] = data.intentAction;
            ref[10] = data.intentTargetPackage;
            ref[11] = data.intentTargetClass;
            ref[12] = data.key;
            ref[13] = data.userId;
            ref[14] = Integer.valueOf(0);
            ref[15] = ResultPayloadSerializer.toBytes(data.payload);
            cursor.addRow(ref);
        }
        return cursor;
    }

    public Cursor queryNonIndexableKeys(String[] projection) {
        final MatrixCursor cursor = new MatrixCursor(SearchColumns.NON_INDEXABLE_COLUMNS);
        List<String> list = new ArrayList();
        // Each key becomes a single-column row.
        list.addAll(SettingsFragment.SEARCH_INDEX_DATA_PROVIDER.getNonIndexableKeys(getContext()));
        for (String value : list) {
            cursor.addRow(new Object[]{value});
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        return cursor;
    }
}
