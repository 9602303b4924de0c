/*
 * Parses a playlist reply into TrackInfo entries plus the PaymentExpires date. Each entry is
 * placed by its start offset from the reply's server Date. Parsing runs once, from the InputStream
 * constructor, into the tracks list; getTracks then sorts that list by start time and returns it
 * as an array.
 */
package club.cyvenix.mobile.android.responses;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.TrackInfo;

import com.google.gson.JsonElement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaylistResponse extends Response {

    /**
     * Filled only by parse, with one entry per play time. A track listed with three PlayTimes
     * appears three times with the same ID, and a track with an empty PlayTimes array does not
     * appear at all.
     */
    private ArrayList<TrackInfo> tracks;
    private Date paymentExpires = null;
    /**
     * Server time of the reply: the base that each start offset is measured from, and the date
     * passed to every TrackInfo.
     */
    private Date date = null;

    public PlaylistResponse(InputStream serverResponse) {
        super();

        // Must exist before parse runs, because parse appends to it.
        tracks = new ArrayList<>();
        parse(this.readStream(serverResponse));
    }

    public Date getPaymentExpires() {
        return this.paymentExpires;
    }

    @Override
    protected void parse(String serverResponseString) {
        if(serverResponseString == null || serverResponseString.compareTo("") == 0)  {
            this.markFailed();
            return;
        }

        JsonElement serverResponse = this.getParser().parse(serverResponseString);

        if(serverResponse == null || !serverResponse.isJsonObject() || serverResponse.getAsJsonObject().get("Message") != null) {
            this.markFailed();
            return;
        }

        try {
            // PaymentExpires is read before Tracks. If a track fails to parse, paymentExpires
            // stays set and the list keeps only the entries added before the failing one.
            this.paymentExpires = new Date(serverResponse.getAsJsonObject().get("PaymentExpires").getAsLong());
            this.date = new Date(serverResponse.getAsJsonObject().get("Date").getAsLong());

            // For each JsonArray item in the response
            for(JsonElement trackInfo : serverResponse.getAsJsonObject().get("Tracks").getAsJsonArray()) {
                // For each play time of the uploaded track...
                for(JsonElement playTime : trackInfo.getAsJsonObject().get("PlayTimes").getAsJsonArray()) {
                    // Calculate the relative start time with the help of play times & server date
                    long startTime = (new Date(playTime.getAsLong()).getValue().getTime() - this.date.getValue().getTime()) / 1000;

                    // For example, a play time whose getTime is 1000090500 against a server date
                    // of 1000000000 differs by 90500, which divides to 90 and is passed as the int
                    // start offset.
                    TrackInfo track = new TrackInfo(
                            trackInfo.getAsJsonObject().get("ID").getAsString(),
                            trackInfo.getAsJsonObject().get("TrackType").getAsString(),
                            this.date,
                            (int) startTime,
                            trackInfo.getAsJsonObject().get("Duration").getAsInt(),
                            trackInfo.getAsJsonObject().get("TransitionType").getAsString(),
                            trackInfo.getAsJsonObject().get("DownloadSize").getAsLong(),
                            trackInfo.getAsJsonObject().get("CurrentRating").getAsInt(),
                            trackInfo.getAsJsonObject().get("UserRating").getAsInt(),
                            trackInfo.getAsJsonObject().get("UserRequestID").getAsString(),
                            trackInfo.getAsJsonObject().get("InCloud").getAsInt()
                    );

                    this.tracks.add(track);
                }
            }
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }

    /**
     * Sorts the stored list in place on every call, then copies it to an array. Collections.sort
     * is stable, so entries with equal start times keep their parse order.
     */
    public TrackInfo[] getTracks() {
        // Sort' em!
        Collections.sort(tracks, new Comparator() {
            private int compareByStartTime(TrackInfo track1, TrackInfo track2) {
                // Compares the toNumber(false) value of each start time and returns -1, 1 or 0.
                return  track1.getStartTime().toNumber(false) < track2.getStartTime().toNumber(false) ? -1 :
                        track1.getStartTime().toNumber(false) > track2.getStartTime().toNumber(false) ?  1 : 0;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return this.compareByStartTime((TrackInfo)o1, (TrackInfo)o2);
            }
        });

        return this.tracks.toArray(new TrackInfo[tracks.size()]);
    }
}
