package map.compat;

import android.os.Looper;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Redraws the view: invalidate on the UI thread, postInvalidate from any other thread.
     */
    public static void refresh(View view) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.invalidate();
        } else {
            view.postInvalidate();
        }
    }
}
