// Stand-in for Google Play services' wearable Asset: the bytes of a file sent with a data item.
package com.google.android.gms.wearable;

import android.os.Parcel;
import android.os.Parcelable;

public class Asset implements Parcelable {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel source) {
            return new Asset(source.createByteArray());
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
