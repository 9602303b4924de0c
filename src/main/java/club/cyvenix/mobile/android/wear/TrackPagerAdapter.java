package club.cyvenix.mobile.android.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.wearable.view.GridPagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

/**
 * Pages of the watch's running screen in one row: the track's name and artist over its album
 * art, then its current and user ratings. The page views are built once and updated in place.
 */
public class TrackPagerAdapter extends GridPagerAdapter {

    private final GoogleApiClient client;
    private final View[] pages = new View[2];
    private final ImageView artView;
    private final TextView nameView;
    private final TextView artistView;
    private final TextView currentRatingView;
    private final TextView userRatingView;

    /**
     * The asset of the latest track, so art decoded for an earlier track is not shown.
     */
    private Asset albumArtAsset = null;

    public TrackPagerAdapter(Context context) {
        client = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        client.connect();

        FrameLayout infoPage = new FrameLayout(context);
        artView = new ImageView(context);
        artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        infoPage.addView(artView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout infoText = newColumn(context);
        nameView = newText(context, infoText, 18);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        artistView = newText(context, infoText, 14);
        infoPage.addView(infoText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pages[0] = infoPage;

        LinearLayout ratingPage = newColumn(context);
        currentRatingView = newText(context, ratingPage, 18);
        userRatingView = newText(context, ratingPage, 24);
        userRatingView.setTextColor(Color.YELLOW);
        pages[1] = ratingPage;
    }

    private static LinearLayout newColumn(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        return column;
    }

    private static TextView newText(Context context, LinearLayout parent, int size) {
        TextView text = new TextView(context);
        text.setTextSize(size);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setShadowLayer(4, 0, 0, Color.BLACK);
        parent.addView(text);
        return text;
    }

    /**
     * Five stars, as in the phone's rating row; the first ones are filled. For example, 3 gives
     * "★★★☆☆".
     */
    private static String stars(int rating) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            result.append(i < rating ? '\u2605' : '\u2606');
        }
        return result.toString();
    }

    public void setTrackInfo(String trackName, String artistName, int currentRating, int userRating, final Asset albumArt) {
        nameView.setText(trackName);
        artistView.setText(artistName);
        currentRatingView.setText(stars(currentRating));
        userRatingView.setText(stars(userRating));
        artView.setImageBitmap(null);

        albumArtAsset = albumArt;
        // The phone sends a null asset when the track has no artwork.
        if (albumArt != null) {
            new AsyncTask<Void, Void, Bitmap>() {
                // await() blocks, so the asset is read off the main thread, as in
                // HandHeldListenerService. Undecodable bytes give a null bitmap.
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return BitmapFactory.decodeStream(Wearable.DataApi.getFdForAsset(client, albumArt).await().getInputStream());
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (albumArtAsset == albumArt) {
                        artView.setImageBitmap(bitmap);
                    }
                }
            }.execute();
        }
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int row, int column) {
        container.addView(pages[column]);
        return pages[column];
    }

    @Override
    public void destroyItem(ViewGroup container, int row, int column, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
