// Stand-in for Google Play services' DataMap, kept in a Bundle.
package com.google.android.gms.wearable;

import android.os.Bundle;

public class DataMap {
    private final Bundle values = new Bundle();

    /**
     * This constructor is package-private here, while the real DataMap has a public one.
     */
    DataMap() {
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.putParcelable(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public int getInt(String key) {
        return values.getInt(key);
    }

    public Asset getAsset(String key) {
        return values.getParcelable(key);
    }
}
