package club.cyvenix.mobile.android.responses;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.TrackInfo;

import com.google.a.b_2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Turns a playlist reply into one TrackInfo per play time, with start times relative to the
 * server's Date field.
 */
public class PlaylistResponse extends Response {

    private ArrayList<TrackInfo> tracks;
    private Date paymentExpires = null;
    private Date date = null;

    public PlaylistResponse(InputStream serverResponse) {
        super();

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

        b_2 serverResponse = this.getParser().a(serverResponseString);

        // A "Message" field marks an error reply, so the method fails without reading any tracks.
        if(serverResponse == null || !serverResponse.g() || serverResponse.j().a("Message") != null) {
            this.markFailed();
            return;
        }

        try {
            // The server Date is the reference point for every start time computed below.
            this.paymentExpires = new Date(serverResponse.j().a("PaymentExpires").c());
            this.date = new Date(serverResponse.j().a("Date").c());

            // For each JsonArray item in the response
            for(b_2 trackInfo : serverResponse.j().a("Tracks").k()) {
                // For each play time of the uploaded track...
                for(b_2 playTime : trackInfo.j().a("PlayTimes").k()) {
                    // Calculate the relative start time with the help of play times & server date
                    long startTime = (new Date(playTime.c()).getValue().getTime() - this.date.getValue().getTime()) / 1000;

                    // A track with three play times yields three entries with the same ID.
                    // startTime is in seconds: a play time 90 000 ms after the server date gives
                    // 90, and earlier play times give negative values.
                    TrackInfo track = new TrackInfo(
                            trackInfo.j().a("ID").b(),
                            trackInfo.j().a("TrackType").b(),
                            this.date,
                            (int) startTime,
                            trackInfo.j().a("Duration").d(),
                            trackInfo.j().a("TransitionType").b(),
                            trackInfo.j().a("DownloadSize").c(),
                            trackInfo.j().a("CurrentRating").d(),
                            trackInfo.j().a("UserRating").d(),
                            trackInfo.j().a("UserRequestID").b(),
                            trackInfo.j().a("InCloud").d()
                    );

                    this.tracks.add(track);
                }
            }
        }
        catch(Exception ex) {
            // Tracks added before the failing item stay in the list.
            this.markFailed();
        }
    }

    /**
     * Sorts the stored list in place on every call, ascending by start time. Collections.sort is
     * stable, so tracks with equal times keep their parse order.
     */
    public TrackInfo[] getTracks() {
        // Sort' em!
        Collections.sort(tracks, new Comparator() {
            private int compareByStartTime(TrackInfo track1, TrackInfo track2) {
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
