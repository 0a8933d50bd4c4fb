/*
 * Turns off only the add-to-favourites hook; open-in-browser and everything else stay as
 * WebFragment has them.
 */
package app.voting;

import app.ui2.WebFragment;

/**
 * The local voting.html page of the web content (voting results); not bookmarked.
 */
public class VotingResultFragment extends WebFragment {

    @Override
    protected boolean shouldShowAddToFavorites() {
        return false;
    }
}
