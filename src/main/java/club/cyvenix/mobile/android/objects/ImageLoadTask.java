/*
 * Decodes an image file off the main thread, scaled through CacheUtils to a target size, and shows
 * it in an ImageView. The view is held by a weak reference, so a pending load does not keep it
 * alive. cancelLoading blanks the view and sets a flag that stops a late result from being shown.
 */
package club.cyvenix.mobile.android.objects;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.widget.ImageView;

import club.cyvenix.mobile.android.utils.CacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<File, Integer, Bitmap> {

    private final WeakReference<ImageView> imageView;
    private Point size;
    private boolean cancelled = false;

    public ImageLoadTask(ImageView view){
        imageView = new WeakReference<ImageView>(view);
        // The size comes from the layout params, so the view must already have them; MATCH_PARENT
        // and WRAP_CONTENT arrive as negative values.
        this.size = new Point(view.getLayoutParams().width, view.getLayoutParams().height);
    }

    public ImageLoadTask(ImageView view, Point size){
        imageView = new WeakReference<ImageView>(view);
        this.size = size;
    }

    protected Bitmap decodeFile(File... param) {
        return CacheUtils.decodeScaledBitmap(param[0], size);
    }

    @Override
    protected Bitmap doInBackground(File... params) {
        return decodeFile(params);
    }

    public void cancelLoading(){
        cancelled = true;
        if (imageView != null){
            ImageView iv = imageView.get();
            if (iv != null){
                iv.setImageBitmap(null);
            }
        }
        cancel(true);
    }

    protected void showBitmap(Bitmap bitmap){
        if (imageView != null && bitmap != null && !cancelled){
            ImageView iv = imageView.get();
            if (iv != null){
                iv.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

}
