/*
 * Collects a song request from the user, stores it locally, then asks the server API in the
 * background to send song requests. The Send handler validates the input and saves the request
 * through SongRequestStore under a random UUID. Only after a successful save does it queue the
 * upload through CacheUtils.submitTask and close the screen.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import club.cyvenix.mobile.android.database.SongRequestStore;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.network.ServerApi;

import java.util.UUID;

public class RequestSongActivity extends Activity {
    private ImageButton sendButton;
    private EditText artistNameInput;
    private EditText trackNameInput;
    private EditText songUrlInput;
    private EditText messageInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_requestsong);

        artistNameInput = (EditText)findViewById(R.id.etArtistName);
        trackNameInput = (EditText)findViewById(R.id.etTrackName);
        songUrlInput = (EditText)findViewById(R.id.etSongURL);
        messageInput = (EditText)findViewById(R.id.etMessage);


        sendButton = (ImageButton)findViewById(R.id.ibSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongRequestStore songRequestStore = new SongRequestStore(getApplicationContext());
                String artistName = artistNameInput.getText().toString().trim();
                String trackName = trackNameInput.getText().toString().trim();
                String soundURL = songUrlInput.getText().toString().trim();
                String message = messageInput.getText().toString().trim();

                // Artist and track are required after trimming, so whitespace-only input counts as
                // empty; URL and message may stay empty. Only the first missing field is reported.
                if (artistName.length() == 0)
                    Toast.makeText(getApplicationContext(), R.string.c_artistnamerequired, Toast.LENGTH_LONG).show();
                else if (trackName.length() == 0)
                    Toast.makeText(getApplicationContext(), R.string.c_titlenamerequired, Toast.LENGTH_LONG).show();
                else {
                    // A random UUID gives each saved request its own identity in the store.
                    String identity = UUID.randomUUID().toString();
                    boolean saved = songRequestStore.saveSongRequest(identity, artistName, trackName, soundURL, message);

                    // If the save fails, the screen stays open with the input kept and nothing is
                    // sent.
                    if (!saved)
                        Toast.makeText(getApplicationContext(), R.string.c_ApplicationError, Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(getApplicationContext(), R.string.c_requestsaved, Toast.LENGTH_LONG).show();

                        // The network call is handed to CacheUtils' task submission instead of
                        // running on the UI thread, and the activity finishes without waiting for
                        // it.
                        CacheUtils.submitTask(new Runnable() {
                            @Override
                            public void run() {
                                ServerApi.create(getApplicationContext()).sendSongRequests();
                            }
                        });

                        finish();
                    }
                }
            }
        });
    }
}
