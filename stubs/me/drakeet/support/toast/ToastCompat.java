// Stand-in for me.drakeet.support:toastcompat (ToastCompat), which no registry reached here serves: a Toast
// whose show() catches the window manager's BadTokenException (Android 7.1) and reports it to the listener.
package me.drakeet.support.toast;

import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

public final class ToastCompat extends Toast {
    private final Toast toast;
    private BadTokenListener badTokenListener;

    private ToastCompat(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(context, Toast.makeText(context, text, duration));
    }

    public static ToastCompat makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public ToastCompat setBadTokenListener(BadTokenListener listener) {
        this.badTokenListener = listener;
        return this;
    }

    @Override
    public void show() {
        try {
            toast.show();
        } catch (WindowManager.BadTokenException e) {
            if (badTokenListener != null) {
                badTokenListener.onBadTokenCaught(toast);
            }
        }
    }

    @Override
    public void cancel() {
        toast.cancel();
    }
}
