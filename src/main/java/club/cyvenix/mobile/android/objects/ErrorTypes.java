package club.cyvenix.mobile.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error kinds are parcelled by name, so renaming a constant breaks reading values written under
 * the old name.
 */
public enum ErrorTypes implements Parcelable{
    NoBroadcast, NotEnoughSpace, MobileNetwork, UserCancel, ConnectionError, ApplicationError, StorageError, None;

    public static final Parcelable.Creator<ErrorTypes> CREATOR = new Creator() {

        @Override
        public ErrorTypes createFromParcel(Parcel parcel) {
            // valueOf throws IllegalArgumentException for a name that is not a constant.
            return ErrorTypes.valueOf(parcel.readString());
        }

        @Override
        public ErrorTypes[] newArray(int size) {
            return new ErrorTypes[size];
        }

    };

    /**
     * Reads a static int field named "c_" plus the constant's name from R.string, so
     * the names must stay matched. Returns -1 if the field is not found.
     */
    public static int getCode(ErrorTypes errType){
        int result = -1;

        try {
            result = club.cyvenix.mobile.android.R.string.class
                    .getField(String.format("c_%s", String.valueOf(errType))).getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name());
    }
}
