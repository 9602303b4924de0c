package club.cyvenix.mobile.android.responses;

import com.google.a.b_2;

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

        b_2 serverResponse = this.getParser().a(serverResponseString);

        // There is no "Message" check here. done is true only when Done equals 1, and it stays
        // false on any failure.
        if(serverResponse == null || !serverResponse.g()) {
            this.markFailed();
            return;
        }

        try {
            this.done = serverResponse.j().a("Done").d() == 1;
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
