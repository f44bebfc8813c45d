// Stand-in for the Android support library's ContextCompat: the two lookups the app makes,
// passed straight to the Context, which has them on every runtime the app runs on here.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
