package club.cyvenix.mobile.android.responses;

import com.google.a.b_2;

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

        b_2 serverResponse = this.getParser().a(serverResponseString);

        // An error reply leaves both id and url as "".
        if(serverResponse == null || !serverResponse.g() || serverResponse.j().a("Message") != null)  {
            this.markFailed();
            return;
        }

        // If URL cannot be read after ID was, id keeps the new value while url stays "" and the
        // response is marked failed.
        try {
            this.id = serverResponse.j().a("ID").b();
            this.url = serverResponse.j().a("URL").b();
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
