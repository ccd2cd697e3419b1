package com.vivo.playersdk.common;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the SDK's layouts and view ids by name in the host app's resources, so the SDK needs
 * no R class of its own. A name that is not found gives 0.
 */
public class ResourceHelper {

    private final Resources resources;
    private final String packageName;

    public ResourceHelper(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    public int getLayoutId(String name) {
        // getIdentifier returns 0 for an unknown name. 0 is never a valid resource id, so check
        // for it before inflating or finding a view.
        return resources.getIdentifier(name, "layout", packageName);
    }

    public int getId(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }

    public int getViewId(String name) {
        // Same lookup as getId, under the name used for views.
        return getId(name);
    }
}
