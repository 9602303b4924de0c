package club.cyvenix.mobile.android.objects;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One scheduled track. Its day, offsets and times are anchored to a Date truncated to midnight.
 */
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
    private int endOffset;
    private TransitionType transition;
    private long durationMs;
    private int priority;
    private int playCount;
    private int flags;
    private String label;

    public TrackInfo(String id, String kind, Date date, int startOffset, int endOffset, String transition, long durationMs, int priority, int playCount, String label, int flags){
        this.id = id;
        // valueOf throws IllegalArgumentException for an unknown kind or transition name.
        this.kind = TrackKind.valueOf(kind);
        // The caller's Date is changed in place, because truncateToDay and markConverted return
        // the same object. It is marked converted without being shifted.
        this.date = date.truncateToDay().markConverted();
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.transition = TransitionType.valueOf(transition);
        this.durationMs = durationMs;
        this.priority = priority;
        this.playCount = playCount;
        this.label = label;
        this.flags = flags;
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

    public int getEndOffset(){
        return endOffset;
    }

    public Date getStartTime(){
        Calendar cField = Calendar.getInstance();
        cField.setTime(date.getValue());
        cField.add(Calendar.SECOND, startOffset);

        return new Date(cField.getTime());
    }

    public Date getEndTime(){
        Calendar cField = Calendar.getInstance();
        cField.setTime(getStartTime().getValue());
        // endOffset counts from the start time, not from midnight. For example, startOffset 3600
        // and endOffset 180 give 01:00:00 to 01:03:00.
        cField.add(Calendar.SECOND, endOffset);

        return new Date(cField.getTime());
    }

    public TransitionType getTransition(){
        return transition;
    }

    public long getDurationMs(){
        return durationMs;
    }

    public int getPriority(){
        return priority;
    }

    public int getPlayCount(){
        return playCount;
    }

    public boolean isFlagged(){
        // Only the exact value 1 counts as flagged.
        return flags == 1;
    }

    public String getLabel() {
        return label;
    }

}
