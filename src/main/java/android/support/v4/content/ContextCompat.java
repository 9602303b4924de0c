package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import java.io.File;

/**
 * Static helpers that choose an implementation by the running SDK level.
 */
public class ContextCompat {
    public static final Drawable getDrawable(Context context, int id) {
        // From API 21 the call is delegated to ContextCompatApi21; older releases fall back to
        // Resources.getDrawable(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return ContextCompatApi21.getDrawable(context, id);
        else
            return context.getResources().getDrawable(id);
    }

    // Appends each non-null segment to the base path; a null base starts from the segment itself
    private static File buildPath(File prefix, String ... path) {
        for(String part: path) {
            if (prefix==null) {
                prefix = new File(part);
            } else if (part != null) {
                prefix = new File(prefix, part);
            }
        }

        return prefix;
    }

    /**
     * From KitKat on, the array comes from ContextCompatKitKat; older releases always get a single-element array.
     */
    public static File[] getExternalFilesDirs(Context context, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return ContextCompatKitKat.getExternalFilesDirs(context, type);

        // Before Froyo the directory is built by hand, for example <external
        // storage>/Android/data/<package name>/files/<type>.
        return new File[]{Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO
                ? ContextCompatFroyo.getExternalFilesDir(context, type)
                : buildPath(Environment.getExternalStorageDirectory(), "Android", "data", context.getPackageName(), "files", type)};
    }

    /**
     * Checks the permission for this process's own pid and uid; a null permission is rejected
     * before any lookup.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null)
            throw new IllegalArgumentException("permission is null");

        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
