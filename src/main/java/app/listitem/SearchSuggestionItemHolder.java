/*
 * Binds a word-count entry to a search suggestion row: the word as the title and, when it has
 * distinct results, their count followed by the localized results label. It has no image to
 * reload.
 */
package app.listitem;

import android.view.View;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.provider.WordCountEntity;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class SearchSuggestionItemHolder extends ItemViewHolder {
    final TextView titleText;
    final TextView infoText;

    public SearchSuggestionItemHolder(View view) {
        super(view, 7);
        titleText = ViewFinders.findTextView(view, R.id.list_item_search_suggestion_text);
        infoText = ViewFinders.findTextView(view, R.id.list_item_search_suggestion_info);
    }

    @Override
    public void bind(final Item item) {
        final WordCountEntity wcEntity = (WordCountEntity) item;

        titleText.setText(wcEntity.getWord());

        String infoString = "";
        // A count of 12 gives "12 " plus the label; zero keeps the info empty, which also clears a
        // recycled row.
        if (wcEntity.getNumDistinct() > 0) {
            infoString = wcEntity.getNumDistinct().toString() + " " + SymeVexCFApp.getInstance().getString(R.string.search_num_results);
        }

        infoText.setText(infoString);
    }

    @Override
    protected void reloadImage(Item item) {

    }
}
