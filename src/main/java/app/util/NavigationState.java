/*
 * Parcelable pair of a tile mode and a stack of LinkRequest entries, so that navigation history
 * can be written to a Parcel and rebuilt from it.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import app.model3.TileItem;

import java.util.Stack;

public final class NavigationState implements Parcelable {
    final TileItem.TileType mode;
    Stack<LinkRequest> history;

    public NavigationState(TileItem.TileType mode, Stack<LinkRequest> history) {
        this.mode = mode;
        this.history = history;
    }

    public static final Creator<NavigationState> CREATOR = new Creator<NavigationState>() {
        @Override
        public NavigationState createFromParcel(Parcel in) {
            return new NavigationState(in);
        }

        @Override
        public NavigationState[] newArray(int size) {
            return new NavigationState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mode is stored by its ordinal, so reordering the TileType constants changes how
        // saved parcels are read back.
        dest.writeInt(mode.ordinal());
        // Stack iterates from bottom to top, so the array runs oldest first, and pushing in that
        // order in the reading constructor rebuilds the same stack.
        dest.writeTypedArray(history.toArray(new LinkRequest[history.size()]), flags);
    }

    /**
     * Must read the fields in the order writeToParcel wrote them: ordinal first, then the typed
     * array.
     */
    protected NavigationState(Parcel in) {
        mode = TileItem.TileType.values()[in.readInt()];
        LinkRequest[] arHistory = in.createTypedArray(LinkRequest.CREATOR);
        history = new Stack<>();
        for (LinkRequest link : arHistory) {
            history.push(link);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Stack<LinkRequest> getHistory() {
        return history;
    }

    public TileItem.TileType getMode() {
        return mode;
    }
}
