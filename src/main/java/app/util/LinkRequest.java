/*
 * Carries a navigation target between screens: a URI, optional extras, an optional saved fragment
 * state and a label. All four are written to and read from a Parcel in the same order.
 * withoutSplashAndTracking derives a marked copy, and saveFragmentState attaches the state of the
 * fragment being left.
 */
package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import app.settings.AppLogger;

public class LinkRequest implements Parcelable {

    private Uri uri;
    private Bundle extras;
    private Fragment.SavedState savedState;
    String label;

    public static final Creator<LinkRequest> CREATOR = new Creator<LinkRequest>() {
        @Override
        public LinkRequest createFromParcel(Parcel in) {
            return new LinkRequest(in);
        }

        @Override
        public LinkRequest[] newArray(int size) {
            return new LinkRequest[size];
        }
    };

    public LinkRequest withoutSplashAndTracking() {
        // The copy gets its own Bundle, so adding the two string flags leaves the original
        // request's extras unchanged. A request without extras gets a fresh Bundle.
        LinkRequest copy = new LinkRequest(this);
        if (copy.extras == null) {
            copy.extras = new Bundle();
        }
        copy.extras.putString("noSplash", "true");
        copy.extras.putString("noTracking", "true");
        return copy;
    }

    // Keeps the fragment's state so it can be restored together with this request.
    public void saveFragmentState(Fragment f) {
        // State is saved only when f.getActivity() is non-null; otherwise any earlier savedState is kept.
        if (f.getActivity() != null) {
            savedState = f.getParentFragmentManager().saveFragmentInstanceState(f);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor: uri, extras, savedState, label.
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(extras, flags);
        dest.writeParcelable(savedState, flags);
        dest.writeString(label);
        AppLogger.info("writeToParcel " + uri + " data size: " + dest.dataSize());
    }

    public LinkRequest(Uri uri, Bundle extras) {
        // The incoming URI is passed through both UriUtils conversions before it is stored; label
        // and savedState start unset.
        this.uri = UriUtils.toAppUri(uri);
        this.uri = UriUtils.identityUri(this.uri);
        this.extras = extras;
    }

    private LinkRequest(LinkRequest in) {
        this.uri = in.uri;

        if (in.extras != null) {
            // The extras are copied into a new Bundle so the copy can change them independently.
            // The saved state and the URI are shared by reference.
            this.extras = new Bundle(in.extras);
        } else {
            this.extras = null;
        }

        if (in.savedState != null) {
            this.savedState = in.savedState;
        }

        this.label = in.label;
    }

    private LinkRequest(Parcel in) {
        uri = in.readParcelable(null);
        extras = in.readParcelable(null);
        // SavedState is read with the fragment library's class loader so it can be recreated.
        savedState = in.readParcelable(Fragment.class.getClassLoader());
        label = in.readString();
    }

    public String getLabel() {
        return label;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Fragment.SavedState getSavedState() {
        return savedState;
    }

    public Uri getUri() { return uri; }

    public void setLabel(String label) {
        this.label = label;
    }
}
