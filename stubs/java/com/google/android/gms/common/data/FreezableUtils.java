// Stand-in for Google Play services' FreezableUtils: copies a buffer's items into a list.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public class FreezableUtils {
    public static <T> ArrayList<T> freezeIterable(Iterable<T> items) {
        ArrayList<T> frozen = new ArrayList<>();
        for (T item : items)
            frozen.add(item);
        return frozen;
    }
}
