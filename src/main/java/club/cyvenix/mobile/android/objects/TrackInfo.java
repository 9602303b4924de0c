/*
 * Serializable record of one scheduled track: id, kind, day, second offsets, transition, download
 * size, ratings, cloud flag and request id. The constructor turns the kind and transition strings
 * into enums and pins the date to midnight. getStartTime and getEndTime derive clock times from
 * that day plus the offsets.
 */
package club.cyvenix.mobile.android.objects;

import java.io.Serializable;
import java.util.Calendar;

public class TrackInfo implements Serializable{

    public static enum TrackKind {
        Music, Jingle, Advertisement
    }

    public static enum TransitionType {
        None, Fade, Cut
    }

    private String id;
    private TrackKind kind;
    private Date date;
    private int startOffset;
    private int duration;
    private TransitionType transition;
    private long downloadSize;
    private int currentRating;
    private int userRating;
    private int inCloud;
    private String userRequestId;

    /**
     * kind and transition must match the enum names exactly, including case, or valueOf throws
     * IllegalArgumentException. date must not be null.
     */
    public TrackInfo(String id, String kind, Date date, int startOffset, int duration, String transition, long downloadSize, int currentRating, int userRating, String userRequestId, int inCloud){
        this.id = id;
        this.kind = TrackKind.valueOf(kind);
        // truncateToDay and markConverted change and return the passed object itself, so the
        // caller's Date is altered and shared. It is flagged as Istanbul time without being
        // shifted.
        this.date = date.truncateToDay().markConverted();
        this.startOffset = startOffset;
        this.duration = duration;
        this.transition = TransitionType.valueOf(transition);
        this.downloadSize = downloadSize;
        this.currentRating = currentRating;
        this.userRating = userRating;
        this.userRequestId = userRequestId;
        this.inCloud = inCloud;
    }

    public String getId(){
        return id;
    }

    public TrackKind getKind() {
        return kind;
    }

    public Date getDate() {
        return date;
    }

    public int getStartOffset(){
        return startOffset;
    }

    public int getDuration(){
        return duration;
    }

    /**
     * startOffset counts seconds after midnight of date, so 3600 gives 01:00:00. The returned Date
     * is a new, unconverted object.
     */
    public Date getStartTime(){
        Calendar cField = Calendar.getInstance();
        cField.setTime(date.getValue());
        cField.add(Calendar.SECOND, startOffset);

        return new Date(cField.getTime());
    }

    public Date getEndTime(){
        Calendar cField = Calendar.getInstance();
        cField.setTime(getStartTime().getValue());
        // duration counts from the start time, not from midnight. For example, startOffset 3600
        // and duration 180 give 01:00:00 to 01:03:00.
        cField.add(Calendar.SECOND, duration);

        return new Date(cField.getTime());
    }

    public TransitionType getTransition(){
        return transition;
    }

    public long getDownloadSize(){
        return downloadSize;
    }

    public int getCurrentRating(){
        return currentRating;
    }

    public int getUserRating(){
        return userRating;
    }

    public boolean isInCloud(){
        // Only the exact value 1 counts as in the cloud.
        return inCloud == 1;
    }

    public String getUserRequestId() {
        return userRequestId;
    }

}
