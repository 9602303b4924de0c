/*
 * Parses a top-level JSON array into a list of strings, which getStrings copies out as a new
 * array.
 */
package club.cyvenix.mobile.android.responses;

import com.google.gson.JsonElement;

import java.io.InputStream;
import java.util.ArrayList;

public class StringListResponse extends Response {

    private ArrayList<String> strings;

    public StringListResponse(InputStream serverResponse) {
        super();

        this.strings = new ArrayList<String>();
        this.parse(this.readStream(serverResponse));
    }

    public StringListResponse(String serverResponse) {
        super();

        this.strings = new ArrayList<String>();
        this.parse(serverResponse);
    }

    public String[] getStrings() {
        return this.strings.toArray(new String[this.strings.size()]);
    }

    @Override
    protected void parse(String serverResponseString) {
        if(serverResponseString == null || serverResponseString.compareTo("") == 0)  {
            this.markFailed();
            return;
        }

        JsonElement serverResponse = this.getParser().parse(serverResponseString);

        // The top level is checked with isJsonArray() rather than the isJsonObject() the object
        // responses use, and it is iterated directly.
        if(serverResponse == null || !serverResponse.isJsonArray())  {
            this.markFailed();
            return;
        }

        try {
            // Gson returns primitives in string form, so [1, "a"] yields "1" and "a". An object
            // element throws, marks failure and leaves the strings before it in the list. An empty
            // array gives no strings and no failure.
            for(JsonElement stringValue : serverResponse.getAsJsonArray())
                this.strings.add(stringValue.getAsString());
        }
        catch(Exception ex) {
            this.markFailed();
        }
    }
}
