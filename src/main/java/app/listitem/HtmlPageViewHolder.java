/*
 * Binds a plain page row showing the entity's title, with a right arrow in the mode image.
 */
package app.listitem;

import android.view.View;
import android.widget.TextView;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import model.TitledEntity;
import de.teldatix.android.eyeguidecf.bauma16.R;

public final class HtmlPageViewHolder extends ModeViewHolder {
	final TextView htmlTextView;
	
	public HtmlPageViewHolder(View view) {
		super(view, 8);
		this.htmlTextView = ViewFinders.findTextView(view, R.id.list_item_html_page_text);
	}

	@Override
	public void bind(Item entity) {
		TitledEntity item = (TitledEntity) entity;
		
		// In drag mode the mode image keeps the reorder icon set by enableDrag.
		if (!isDragEnabled()) {
			modeImage.setImageResource(R.drawable.arrow_right);
		}

		htmlTextView.setText(item.getTitleValue());
	}

	@Override
	protected void reloadImage(Item entity) {

	}
}
