/*
 * Base for the server reply types, holding a Gson parser, a failed flag and an ErrorTypes value.
 * Each subclass sets its own defaults in its constructor and then calls parse. When given an
 * InputStream, a subclass first reads the raw bytes through readStream. parse records problems
 * with markFailed.
 */
package club.cyvenix.mobile.android.responses;

import club.cyvenix.mobile.android.objects.ErrorTypes;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class Response {

    private JsonParser parser;
    private boolean failed;
    private ErrorTypes error;

    public Response() {
        this.parser = new JsonParser();
        this.failed = false;
        this.error = ErrorTypes.None;
    }

    protected abstract void parse(String serverResponseString);

    protected JsonParser getParser() {
        return this.parser;
    }

    public boolean isFailed() {
        return this.failed;
    }

    protected void markFailed() {
        this.failed = true;
    }

    /**
     * Reads 8192-byte chunks until read returns 0 or -1, then decodes them together as UTF-8. If an
     * exception occurs, the text read so far is still returned and the response is marked failed.
     */
    protected String readStream(InputStream stream) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        int bytesRead;
        byte[] buffer = new byte[8192];

        try {
            do {
                bytesRead = stream.read(buffer, 0, buffer.length);

                if(bytesRead > 0)
                    builder.write(buffer, 0, bytesRead);
            } while(bytesRead > 0);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            this.markFailed();
        }

        // Decoding only after all chunks are joined keeps intact a multi-byte UTF-8 character that
        // spans two reads. The stream is left open.
        return new String(builder.toByteArray(), Charset.forName("UTF-8"));
    }

    public ErrorTypes getError() {
        return this.error;
    }

    public void setError(ErrorTypes error) {
        this.error = error;
        // Setting any error other than None also sets failed. Setting None clears failed,
        // including a flag set earlier by parse or readStream.
        this.failed = error != ErrorTypes.None;
    }
}
