// Stand-in for the support library's ContextCompat external files dir (Froyo+) under its shrunk name c.
package android.support.v4.a;

import android.content.Context;

import java.io.File;

public class c {
    public static File a(Context context, String type) {
        return context.getExternalFilesDir(type);
    }
}
