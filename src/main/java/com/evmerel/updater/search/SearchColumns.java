/*
 * Holds the column name arrays for three search-index cursors. XML rows use the platform's
 * XmlResource columns plus a trailing payload column, and the raw and non-indexable sets reuse the
 * platform arrays as they are.
 */
package com.evmerel.updater.search;

import android.provider.SearchIndexablesContract;

/**
 * Cursor columns served by UpdaterSearchIndexablesProvider: the platform's columns, with a
 * serialized ResultPayload added to the XML resource rows.
 */
public final class SearchColumns {
    /**
     * The extra column sits last, so every platform column keeps its index, and rows must supply
     * their values in this order.
     */
    public static final String[] XML_COLUMNS = {
            SearchIndexablesContract.XmlResource.COLUMN_RANK,
            SearchIndexablesContract.XmlResource.COLUMN_XML_RESID,
            SearchIndexablesContract.XmlResource.COLUMN_CLASS_NAME,
            SearchIndexablesContract.XmlResource.COLUMN_ICON_RESID,
            SearchIndexablesContract.XmlResource.COLUMN_INTENT_ACTION,
            SearchIndexablesContract.XmlResource.COLUMN_INTENT_TARGET_PACKAGE,
            SearchIndexablesContract.XmlResource.COLUMN_INTENT_TARGET_CLASS,
            "payload"
    };

    public static final String[] RAW_COLUMNS = SearchIndexablesContract.INDEXABLES_RAW_COLUMNS;

    public static final String[] NON_INDEXABLE_COLUMNS = SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS;
}
