/*
 * bind puts a FilterItem's label and starting text into a label view and an AutoCompleteTextView.
 * updateSuggestions, called separately, attaches the row to one numbered FilterCondition and fills
 * the dropdown with that column's values from the database. The caller reads back the typed text
 * through getSelection and the attached condition through getCurrentItem. currentItem stays null
 * until updateSuggestions has run.
 */
package app.themefilter;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import app.database.CursorHelper;
import app.database.SqlBuilder;
import app.database.SqlDatabase;
import app.database.SqlStatement;
import app.favorites.ui.ViewFinders;
import app.listitem.ItemViewHolder;
import app.model2.FilterCondition;
import app.model2.Item;
import de.teldatix.android.eyeguidecf.bauma16.R;

/**
 * A text input row for one column filter (e.g. the city), suggesting the column's values.
 */
final class FilterViewHolder extends ItemViewHolder {

    /** the text typed into a row */
    static final class Selection {
        /**
         * Already trimmed by getSelection; may be empty.
         */
        final String text;

        Selection(String text) {
            this.text = text;
        }
    }

    final TextView labelView;
    final AutoCompleteTextView inputView;
    private Map.Entry<Integer, FilterCondition> currentItem;

    public FilterViewHolder(View itemView) {
        super(itemView, 1);
        labelView = ViewFinders.findTextView(itemView, R.id.list_item_filter_text_input_label);
        inputView = (AutoCompleteTextView) itemView.findViewById(R.id.list_item_filter_text_input_value);
    }

    @Override
    public void bind(Item entity) {
        FilterItem item = (FilterItem) entity;
        labelView.setText(item.getTitle());
        inputView.setText(item.getValue());
    }

    public Map.Entry<Integer, FilterCondition> getCurrentItem() {
        return currentItem;
    }

    public Selection getSelection() {
        // Makes a new snapshot on each call, so later typing does not change a returned Selection.
        // Surrounding spaces are cut: "  Berlin " becomes "Berlin".
        return new Selection(inputView.getText().toString().trim());
    }

    /**
     * Binds the row to its filter and offers the distinct non-empty values of the filter's column.
     */
    public void updateSuggestions(Map.Entry<Integer, FilterCondition> item) {
        currentItem = item;
        FilterCondition condition = item.getValue();
        // Qualified with its table so the same name works in the select, the where clause and the
        // ordering.
        String column = CursorHelper.qualifyColumn(condition.getTableName(), condition.getColumnName());
        // The SQL drops NULL and empty values, selects distinct values and sorts them by the
        // column.
        SqlStatement q = new SqlBuilder().selectDistinctColumn(column).fromTable(condition.getTableName())
                .whereClause().appendToken(column).appendToken("is not null").and().appendToken(column).appendToken("!= ''")
                .orderBy().appendToken(column).build();
        ArrayList<String> values = new ArrayList<>();
        // Runs synchronously on the calling thread, before the adapter is replaced.
        Cursor c = SqlDatabase.getInstance().rawQuery(q.getSql(), q.getArgs());
        if (c != null) {
            while (c.moveToNext()) {
                // A second guard against empty strings, alongside the SQL condition.
                if (!TextUtils.isEmpty(c.getString(0))) {
                    values.add(c.getString(0));
                }
            }
            c.close();
        }
        // Replaces any earlier adapter, so calling again for another condition swaps the
        // suggestions.
        inputView.setAdapter(new ArrayAdapter<>(itemView.getContext(), android.R.layout.simple_dropdown_item_1line, values));
        // Suggestions appear from the first typed character.
        inputView.setThreshold(1);
    }

    @Override
    protected void reloadImage(Item entity) {
    }
}
