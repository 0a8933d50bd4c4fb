/*
 * Base fragment that turns a permission result into one of two hooks: a granted callback that does
 * nothing unless overridden, and a denial toast. Only the first result is checked, so a
 * multi-permission request counts as granted when its first permission is.
 */
package app.ui2;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.teldatix.android.eyeguidecf.bauma16.R;

public class PermissionResultFragment extends Fragment {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is treated as denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            onPermissionGranted(requestCode);
        } else {
            // informing user
            showPermissionDenied(requestCode);
        }
    }

    /**
     * Shows the same generic message for every request code; subclasses can override it.
     */
    public void showPermissionDenied(int requestCode) {
        Toast.makeText(getContext(), R.string.no_permission_default, Toast.LENGTH_SHORT).show();
    }

    public void onPermissionGranted(int requestCode) {
        // override in sub classes
    }
}
