/*
 * Reads the ID and URL strings of a stream from a server JSON reply. Both stay empty when the body
 * is empty, is not an object or carries a Message key.
 */
package club.cyvenix.mobile.android.responses;

import com.google.gson.JsonElement;

import java.io.InputStream;

public class StreamUrlResponse extends Response {

    private String id;
    private String url;

    public StreamUrlResponse(InputStream serverResponse) {
        super();

        this.id = "";
        this.url = "";
        this.parse(this.readStream(serverResponse));
    }

    public StreamUrlResponse(String serverResponse) {
        super();

        this.id = "";
        this.url = "";
        this.parse(serverResponse);
    }

    public String getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    protected void parse(String serverResponseString) {
        if(serverResponseString == null || serverResponseString.compareTo("") == 0)  {
            this.markFailed();
            return;
        }

        JsonElement serverResponse = this.getParser().parse(serverResponseString);

        if(serverResponse == null || !serverResponse.isJsonObject() || serverResponse.getAsJsonObject().get("Message") != null)  {
            this.markFailed();
            return;
        }

        try {
            this.id = serverResponse.getAsJsonObject().get("ID").getAsString();
            // ID is assigned first, so a reply with ID but no URL leaves id set, url empty and the
            // response failed.
            this.url = serverResponse.getAsJsonObject().get("URL").getAsString();
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
