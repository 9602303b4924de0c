/*
 * Turns a server reply of the form {"Done": n} into a boolean. isFailed is set when the body is
 * empty, is not an object or lacks a readable Done.
 */
package club.cyvenix.mobile.android.responses;

import com.google.gson.JsonElement;

import java.io.InputStream;

public class DoneResponse extends Response {

    private boolean done;

    public DoneResponse(InputStream serverResponse) {
        super();

        this.done = false;
        this.parse(this.readStream(serverResponse));
    }

    public DoneResponse(String serverResponse) {
        super();

        this.done = false;
        this.parse(serverResponse);
    }

    public boolean isDone() {
        return this.done;
    }

    @Override
    protected void parse(String serverResponseString) {
        if(serverResponseString == null || serverResponseString.compareTo("") == 0)  {
            this.markFailed();
            return;
        }

        JsonElement serverResponse = this.getParser().parse(serverResponseString);

        // Unlike the other object responses, this one does not check for a Message key.
        if(serverResponse == null || !serverResponse.isJsonObject()) {
            this.markFailed();
            return;
        }

        try {
            // Only 1 means done: {"Done": 0} or {"Done": 2} give false without marking failure.
            this.done = serverResponse.getAsJsonObject().get("Done").getAsInt() == 1;
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
