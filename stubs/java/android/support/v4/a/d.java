// Stand-in for the support library's ContextCompat external files dirs (KitKat+) under its shrunk name d.
package android.support.v4.a;

import android.content.Context;

import java.io.File;

public class d {
    public static File[] a(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
