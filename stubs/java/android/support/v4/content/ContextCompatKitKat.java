// Stand-in for the support library's ContextCompatKitKat (all external files dirs, from KitKat).
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompatKitKat {
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
