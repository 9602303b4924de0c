package club.cyvenix.mobile.android.responses;

import com.google.a.b_2;

import java.io.InputStream;

public class PublicKeyResponse extends Response {

    private String publicKey;

    public PublicKeyResponse(InputStream serverResponse) {
        super();

        this.publicKey = "";
        this.parse(this.readStream(serverResponse));
    }

    public PublicKeyResponse(String serverResponse) {
        super();

        this.publicKey = "";
        this.parse(serverResponse);
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    @Override
    protected void parse(String serverResponseString) {
        if(serverResponseString == null || serverResponseString.compareTo("") == 0)  {
            this.markFailed();
            return;
        }

        b_2 serverResponse = this.getParser().a(serverResponseString);

        // A reply without PublicKey is also a failure. On any failure getPublicKey returns "".
        if(serverResponse == null || !serverResponse.g() || serverResponse.j().a("Message") != null || serverResponse.j().a("PublicKey") == null) {
            this.markFailed();
            return;
        }

        try {
            this.publicKey = serverResponse.j().a("PublicKey").b();
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
