// Stand-in for the support library's ContextCompatApi21 (drawable lookup from API 21).
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompatApi21 {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
