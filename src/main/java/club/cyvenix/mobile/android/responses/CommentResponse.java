/*
 * Holds a DJ comment and its time, filled either by parsing a server JSON reply with Comment and
 * DateTime fields or directly from a cached row. When isFailed is true, the comment stays empty
 * and the date may be null.
 */
package club.cyvenix.mobile.android.responses;

import club.cyvenix.mobile.android.objects.Date;

import com.google.gson.JsonElement;

import java.io.InputStream;

public class CommentResponse extends Response {

    private String comment;
    private Date dateTime;

    public CommentResponse(InputStream serverResponse) {
        super();

        this.comment = "";
        this.dateTime = null;
        this.parse(this.readStream(serverResponse));
    }

    public CommentResponse(String serverResponse) {
        super();

        this.comment = "";
        this.dateTime = null;
        this.parse(serverResponse);
    }

    /**
     * Builds a response from a cached row, as DjMessageStore.getDjMessage does, with no parsing,
     * so isFailed stays false. The date is marked here, as on the parsed path: both hold the
     * server's Istanbul time.
     */
    public CommentResponse(String comment, long postTime) {
        this.comment = comment;
        this.dateTime = new Date(postTime);
        this.dateTime.markConverted();
    }

    public String getComment() {
        return this.comment;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    @Override
    protected void parse(String serverResponseString) {
        if(serverResponseString == null || serverResponseString.compareTo("") == 0)  {
            this.markFailed();
            return;
        }

        JsonElement serverResponse = this.getParser().parse(serverResponseString);

        // Any reply with a Message key counts as failed, even if Comment and DateTime are also
        // present.
        if(serverResponse == null || !serverResponse.isJsonObject() || serverResponse.getAsJsonObject().get("Message") != null) {
            this.markFailed();
            return;
        }

        try {
            // A missing Comment makes get return null and getAsString throw, and the catch marks
            // the failure. If Comment parses but DateTime does not, the comment is kept while
            // dateTime stays null.
            this.comment = serverResponse.getAsJsonObject().get("Comment").getAsString();
            this.dateTime = new Date(serverResponse.getAsJsonObject().get("DateTime").getAsLong());
            this.dateTime.markConverted();
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
