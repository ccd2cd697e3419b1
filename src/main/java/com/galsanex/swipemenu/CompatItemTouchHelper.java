/*
 * An ItemTouchHelper that keeps the Callback it was built with and returns it from getCallback.
 */
package com.galsanex.swipemenu;

import androidx.recyclerview.widget.ItemTouchHelper;

public class CompatItemTouchHelper extends ItemTouchHelper {

    private Callback callback;

    public CompatItemTouchHelper(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    /** 可以获取callback了*/
    public Callback getCallback() {
        return callback;
    }
}
