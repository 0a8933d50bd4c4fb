/*
 * Defines a single callback that receives a view and its touch event.
 */
package app.widget;

import android.view.MotionEvent;
import android.view.View;

public interface TouchListener {

  void onTouch(View view, MotionEvent motionEvent);
}
