/*
 * A WebFragment whose two hooks both answer false, so neither add-to-favourites nor
 * open-in-browser is offered. All other page behaviour is inherited.
 */
package app.voting;

import app.ui2.WebFragment;

/**
 * The voting page of a talk (voting host, "url" parameter from AppSettings.findVotingLink),
 * loaded like any remote page; a ballot is neither bookmarked nor handed to the browser.
 */
public class VotingFragment extends WebFragment {

    @Override
    protected boolean shouldShowAddToFavorites() {
        return false;
    }

    @Override
    protected boolean shouldShowOpenInBrowser() {
        return false;
    }
}
