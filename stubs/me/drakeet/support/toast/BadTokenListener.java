// Stand-in for me.drakeet.support:toastcompat (BadTokenListener), which no registry reached here serves.
package me.drakeet.support.toast;

import android.widget.Toast;

public interface BadTokenListener {
    void onBadTokenCaught(Toast toast);
}
