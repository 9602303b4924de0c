// Stand-in for the support library's ContextCompatFroyo (one external files dir, from Froyo).
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompatFroyo {
    public static File getExternalFilesDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }
}
