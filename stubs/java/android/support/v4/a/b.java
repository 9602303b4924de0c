// Stand-in for the support library's ContextCompat drawable lookup (API 21+) under its shrunk name b.
package android.support.v4.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class b {
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
