/*
 * Null-tolerant wrappers around maps, collections, lists and arrays. Null containers count as
 * empty with size 0, reads outside the valid range return null or a caller-given default, and
 * writes to a null container are skipped without error. Several helpers build on each other:
 * toList uses the array size and getItem overloads, and replaceIndex uses size.
 */
package com.torviria.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VCollectionUtils {
    public static <K, V> V put(Map<K, V> map, K key, V value) {
        if (map == null) {
            return null;
        }
        return map.put(key, value);
    }

    public static <K, V> V getItem(Map<K, V> map, K key) {
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public static <T> boolean isEmpty(Collection<T> list) {
        if (list == null) {
            return true;
        }
        return list.size() <= 0;
    }

    public static <T> int size(Collection<T> collection) {
        if (collection == null) {
            return 0;
        }
        return collection.size();
    }

    public static <T> boolean isEmpty(T[] array) {
        if (array == null) {
            return true;
        }
        return array.length <= 0;
    }

    public static <T> int size(T[] array) {
        if (array == null) {
            return 0;
        }
        return array.length;
    }

    public static <T> T[] toArray(List<T> list, T[] array) {
        // Returns null, not an empty array, when the list is empty or the target array is null.
        if (!isEmpty(list) && array != null) {
            return list.toArray(array);
        }
        return null;
    }

    public static <T> List<T> toList(T... ts) {
        List<T> list = new ArrayList<>();
        // Null elements are dropped and a null varargs array yields an empty list, so toList(a,
        // null, b) returns [a, b].
        for (int i = 0; i < size(ts); i++) {
            T t = getItem(ts, i);
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }


    public static <T> T getItem(List<T> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    public static int getItem(int[] array, int index, int defaultVal) {
        if (array != null && index >= 0 && index < array.length) {
            return array[index];
        }
        return defaultVal;
    }

    public static <T> T getItem(T[] array, int index) {
        // Delegates with a null default, so to the caller an out-of-range index looks the same as
        // a null element.
        return getItem(array, index, null);
    }

    public static <T> T getItem(T[] array, int index, T defaultVal) {
        if (array != null && index >= 0 && index < array.length) {
            return array[index];
        }
        return defaultVal;
    }

    public static <T> void clearAndAddAll(Collection<T> c1, Collection<T> c2) {
        // Nothing changes unless both arguments are non-null, so a null source leaves c1 untouched
        // instead of clearing it.
        if (c1 != null && c2 != null) {
            c1.clear();
            c1.addAll(c2);
        }
    }

    public static <T> void addAll(Collection<T> c1, Collection<T> c2) {
        if (c1 != null && c2 != null) {
            c1.addAll(c2);
        }
    }

    /**
     * 设置item,可以替换，可以新增
     *
     * @param list
     * @param ix,  0, 1, 2
     * @param item
     */
    public static <T> void replaceIndex(List<T> list, int ix, T item) {
        // ix may equal the size, which appends; a null list is ignored.
        if (list == null) {
            return;
        }
        // For a list of size 3, index 4 or -1 only logs a warning, index 1 removes the old item
        // and inserts the new one in its place, and index 3 appends.
        if (ix > size(list) || ix < 0) {
            VLogUtils.w("VCollectionUtils", "updateIndex: the index is not exit list");
        } else {
            if (ix < size(list)) {
                list.remove(ix);
            }
            list.add(ix, item);
        }
    }

    /**
     * 在指定位置插入item，位置越界时取最近的边界
     *
     * @param list
     * @param ix,  0, 1, 2
     * @param item
     */
    public static <T> void addItem(List<T> list, int ix, T item) {
        if (list == null) {
            return;
        }
        // On a list of size 3, index -2 inserts at the front and index 10 appends at position 3.
        if (ix < 0) {
            ix = 0;
        } else if (ix > list.size()) {
            ix = list.size();
        }
        list.add(ix, item);
    }

    /**
     * 交换List的两个位置
     *
     * @param list 数组
     * @param i    交换位置1
     * @param j    交换位置2
     */
    public static void swap(List<?> list, int i, int j) {
        // The inner set stores the element from i at j and returns the old element at j, which the
        // outer set then puts at i. The raw List cast allows set on a wildcard list. Equal,
        // negative or out-of-range indices leave the list unchanged.
        if (list != null && i >= 0 && j >= 0 && i < list.size() && j < list.size() && i != j) {
            ((List) list).set(i, ((List) list).set(j, list.get(i)));
        }
    }

    /**
     * 交换数组的两个位置
     *
     * @param array 数组
     * @param i     交换位置1
     * @param j     交换位置2
     */
    public static void swap(Object[] array, int i, int j) {
        if (array != null && i >= 0 && j >= 0 && i < array.length && j < array.length && i != j) {
            Object temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

}
