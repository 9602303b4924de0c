/*
 * Radio playback states, written to a parcel as the constant's name and read back with valueOf,
 * which throws IllegalArgumentException for a name that matches no constant.
 */
package club.cyvenix.mobile.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

public enum RadioStates implements Parcelable{
    None, Preparing, Playing, Stopping, Stopped;

    public static final Parcelable.Creator<RadioStates> CREATOR = new Creator() {

        @Override
        public RadioStates createFromParcel(Parcel parcel) {
            return RadioStates.valueOf(parcel.readString());
        }

        @Override
        public RadioStates[] newArray(int size) {
            return new RadioStates[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name());
    }
}
