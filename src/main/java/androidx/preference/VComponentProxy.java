/*
 * Shared static helper for this library that builds the default item-selector background drawable
 * for a row from the given Context.
 */
package androidx.preference;

import android.content.Context;

import drawable.ItemSelectorDrawable;

/**
 *提供公共方法在一个统一的入口，供此库内的各个类使用。
 */
public class VComponentProxy {
    /**
     * 获取通用的背景
     * @param context 当前的 Context
     * @return 通用的背景
     */
    protected static ItemSelectorDrawable createBackgroundDrawable(Context context, int radius, boolean isVos6) {
        ItemSelectorDrawable itemSelectorDrawable = new ItemSelectorDrawable(context);
        return itemSelectorDrawable;
    }
}
