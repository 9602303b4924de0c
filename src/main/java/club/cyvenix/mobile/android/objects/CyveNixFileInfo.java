package club.cyvenix.mobile.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Tags of one cached track file, with its artwork file and ratings. Parcelable, as it crosses the
 * player callbacks.
 */
public class CyveNixFileInfo implements Parcelable {

    public static final Parcelable.Creator<CyveNixFileInfo> CREATOR = new Creator<CyveNixFileInfo>() {

        @Override
        public CyveNixFileInfo createFromParcel(Parcel parcel) {
            // The read order must match writeToParcel. An empty artwork path means no artwork.
            String id = parcel.readString();
            String title = parcel.readString();
            String artist = parcel.readString();
            short duration = (short) parcel.readInt();
            String artwork = parcel.readString();
            return new CyveNixFileInfo(id, title, artist, duration, artwork.isEmpty() ? null : new File(artwork),
                    parcel.readInt(), parcel.readInt());
        }

        @Override
        public CyveNixFileInfo[] newArray(int size) {
            return new CyveNixFileInfo[size];
        }

    };

    private String id;
    private String title;
    private String artist;
    private short duration;
    private File artwork;
    private int chart;
    private int rating;

    public CyveNixFileInfo(String id, String title, String artist, short duration, File artwork, int chart, int rating) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.artwork = artwork;
        this.chart = chart;
        this.rating = rating;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Length of the track in seconds.
     */
    public short getDuration() {
        return duration;
    }

    public File getArtwork() {
        return artwork;
    }

    /**
     * The server's current rating of the track.
     */
    public int getChart() {
        return chart;
    }

    /**
     * The user's rating of the track.
     */
    public int getRating() {
        return rating;
    }

    /**
     * The number of stars a rating is shown with.
     */
    public int getMaxRating() {
        return 5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeInt(duration);
        parcel.writeString(artwork == null ? "" : artwork.getPath());
        parcel.writeInt(chart);
        parcel.writeInt(rating);
    }
}
