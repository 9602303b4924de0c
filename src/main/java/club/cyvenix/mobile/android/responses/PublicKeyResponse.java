/*
 * Extracts the PublicKey string from a server JSON reply. The key stays empty and failure is
 * marked when the body is empty, is not an object, carries Message or lacks PublicKey.
 */
package club.cyvenix.mobile.android.responses;

import com.google.gson.JsonElement;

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

        JsonElement serverResponse = this.getParser().parse(serverResponseString);

        if(serverResponse == null || !serverResponse.isJsonObject() || serverResponse.getAsJsonObject().get("Message") != null || serverResponse.getAsJsonObject().get("PublicKey") == null) {
            this.markFailed();
            return;
        }

        try {
            // A PublicKey present as JSON null passes the check above as a JsonNull; getAsString
            // then throws, and the catch marks failure.
            this.publicKey = serverResponse.getAsJsonObject().get("PublicKey").getAsString();
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
