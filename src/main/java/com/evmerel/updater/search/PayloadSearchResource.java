/*
 * A platform searchable XML resource that also carries an optional ResultPayload, which is later
 * serialized into the index cursor.
 */
package com.evmerel.updater.search;

import android.content.Context;
import android.provider.SearchIndexableResource;

public class PayloadSearchResource extends SearchIndexableResource {
    public ResultPayload payload;

    public PayloadSearchResource(Context context) {
        super(context);
    }
}
