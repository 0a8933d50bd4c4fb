/*
 * Draws one wizard row and forwards its input to the dialog. bind indents the title by depth,
 * shows a folder icon rotated when expanded, and sets the checkbox's checked state, partial style
 * and enabled state from the WizardItem. Taps on the title or icon go to the click listener and
 * checkbox changes to the checked-change listener, both set by the dialog on each bind.
 */
package app.wizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.listitem.ItemViewHolder;
import app.model2.Item;
import app.topics.Topic;
import ui.CheckBoxHelper;

public class WizardItemViewHolder extends ItemViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final TextView textView;
    private final CheckBox checkBox;
    private final ImageView modeImage;
    private View.OnClickListener clickListener;
    /**
     * True while bind sets the checkbox, so programmatic changes on a recycled row are not
     * reported as user toggles.
     */
    private boolean updating;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private int depth = 0;

    public WizardItemViewHolder(View view) {
        super(view, 0);
        textView = (TextView) view.findViewById(R.id.list_item_mm_wizard_text);
        checkBox = (CheckBox) view.findViewById(R.id.list_item_mm_wizard_check_box);
        modeImage = (ImageView) view.findViewById(R.id.list_item_mm_wizard_mode_image);

        checkBox.setOnCheckedChangeListener(this);
        textView.setOnClickListener(this);
        modeImage.setOnClickListener(this);
    }

    @Override
    public void bind(Item item) {
        if (item instanceof WizardItem) {
            WizardItem<Topic> element = (WizardItem<Topic>) item;
            Topic topic = element.getItem();

            // get current depth
            depth = element.getDepth();

            // update mode image (flag 512 marks a folder-item)
            if (topic.hasFlag(512)) {
                modeImage.setVisibility(View.VISIBLE);
            } else {
                modeImage.setVisibility(View.GONE);
            }
            // Example: an expanded folder shows its icon rotated 90 degrees, a collapsed one at 0.
            modeImage.setRotation(element.isExpanded() ? 90 : 0);

            // update title
            textView.setText(element.getTitle());
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            // The indent is 10 dp per depth level, converted to pixels. Example: depth 2 at
            // density 2.0 gives a 40 px left margin.
            layout.setMargins((int) (depth * 10 * SymeVexCFApp.getInstance().getDisplayMetrics().density), 0, 0, 0);

            // update selection
            updating = true;
            checkBox.setChecked(element.isChecked());
            updating = false;

            // Partial rows get the non-full checkbox style.
            CheckBoxHelper.setFullStyle(checkBox, !element.isPartial());
            // Skips the check animation so a reused row shows its new state at once.
            checkBox.jumpDrawablesToCurrentState();
            checkBox.setEnabled(element.isSelectable());
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton source, boolean isChecked) {
        if (!updating && checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(source, isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    @Override
    protected void reloadImage(Item item) { }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
