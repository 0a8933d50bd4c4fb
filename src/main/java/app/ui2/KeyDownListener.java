/*
 * Callback for key presses; returns whether the event was handled.
 */
package app.ui2;

import android.view.KeyEvent;

public interface KeyDownListener {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
