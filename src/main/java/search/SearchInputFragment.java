/*
 * Drives the search entry screen. It raises the soft keyboard shortly after resume, hides it on
 * pause and before each search, and turns a typed query or a tapped suggestion into a search URI
 * that the listener opens.
 */
package search;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.adapter.BaseRowAdapter;
import app.provider.WordCountEntity;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import app.search2.SearchCallbacks;
import app.ui.list.EntityListFragment;
import app.util.AnalyticsTracker;
import app.util.UriUtils;

/**
    * Fragment for searching the database for products, companies etc.
    * 
    * @see EntityListFragment
    * 
*/
public final class SearchInputFragment extends EntityListFragment {

    /**
     * Focus comes first so that the keyboard attaches to the search field; without a context,
     * nothing is shown.
     */
    private void showKeyboard() {
       getSearchField().requestFocus();
        InputMethodManager imm = null;
        if ((getContext() != null)) {
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(this.getSearchField(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while the activity shows an overlay. The 500 ms delay is posted to a Handler on
        // the calling thread, and the lambda keeps the fragment referenced until it runs.
        if (!((EgcfFragmentActivity) requireActivity()).isOverlayShowing()) {
            final SearchInputFragment that = this;
            new Handler().postDelayed(() -> {
                that.showKeyboard();
            }, 500L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden only when getView() returns non-null.
        InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && this.getView() != null) {
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // At least 3 characters are required after trimming, but the untrimmed text is tracked
        // and searched. Shorter input shows a short toast and returns false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (v.getText().toString().trim().length() >= 3) {
                AnalyticsTracker.getInstance().trackAppSearch(v.getText().toString());
                this.performSearch(v.getText().toString());
                return true;
            }

            Toast.makeText(requireActivity(), R.string.search_min_chars_hint, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long theId) {
        // The tapped row's WordCountEntity supplies the word to search. The field's current text
        // is sent to analytics alongside it.
        WordCountEntity help = (WordCountEntity) ((BaseRowAdapter)adapterView.getAdapter()).getItem(index);
        AnalyticsTracker.getInstance().trackAppSearchDetail(help.getWord(), getSearchField().getText().toString());
        this.performSearch(help.getWord());
    }

    /**
     * Hides the keyboard before the listener opens the URI built from the search string.
     */
    void performSearch(String s) {
        hideKeyboard();

        Uri uri = UriUtils.searchUri(s);
        listener.openUri(uri);
    }


    /**
     * The search mode is ignored; nothing changes.
     */
    @Override
    public void setCallback(SearchCallbacks.SearchMode mode) {}
}
