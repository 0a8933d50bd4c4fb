// Stand-in for the Facebook SDK's com.facebook.CallbackManager (facebook-core is not on the build's class path).
// Only the member the app calls: the login result hand-over from onActivityResult. Nothing here signs in.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** @return true when the result belonged to a Facebook login flow and was handled */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
