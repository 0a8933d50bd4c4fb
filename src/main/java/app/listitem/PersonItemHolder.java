/*
 * Binds a person from app.model4 to a row with name, role, position/company, a Glide-loaded photo
 * and, when the person carries a percentage, a pair of weighted bars with a percent label. The
 * public constructor passes 14 to the protected one, which subclasses can call with another value.
 * Both constructors look up the views and leave person null until bind runs. bind stores the
 * person in the field and as entity, then sets the row background from getHighlightColor, which
 * subclasses can override.
 */
package app.listitem;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import app.favorites.ui.ViewFinders;
import app.model2.Item;
import app.settings.AppLogger;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.CircleImageView;

public class PersonItemHolder extends ModeViewHolder {
    private final TextView nameText;
    private final TextView infoText;
    private final CircleImageView logoView;
    private final LinearLayout matchContainer;
    private final TextView roleText;
    protected app.model4.Person person;

    public PersonItemHolder(View view) {
        this(view, 14);
    }

    @Override
    public void bind(Item item) {
        person = (app.model4.Person) item;
        entity = person;

        if (!isDragEnabled()) {
            updateModeView();
        }

        nameText.setText(person.getDisplayName());

        // Circle drawing starts off so the placeholder shows unclipped; onResourceReady turns it
        // back on only once a real photo has arrived.
        logoView.setDisableCircularTransformation(true);
        String roleName = person.getRoleName();
        if (TextUtils.isEmpty(roleName)) {
            roleText.setVisibility(View.GONE);
        } else {
            roleText.setVisibility(View.VISIBLE);
            roleText.setText(roleName);
        }

        // With a percentage the match container is shown; without one it is hidden, so a
        // recycled row does not keep the previous person's bars.
        if (person.hasPc()) {
            final LinearLayout mc = itemView.findViewById(R.id.list_item_match_count);
            final LinearLayout mmc = itemView.findViewById(R.id.list_item_mismatch_count);
            TextView mt = itemView.findViewById(R.id.list_item_match_text);
            // Both bars get zero width and share the row by weight. A percentage of 70 gives the
            // match bar weight 70, the mismatch bar weight 30 and the label "70%".
            LinearLayout.LayoutParams layoutParamsMc = new LinearLayout.LayoutParams(0, 100);
            layoutParamsMc.weight = person.getPc();
            mc.setLayoutParams(layoutParamsMc);
            LinearLayout.LayoutParams layoutParamsMc1 = new LinearLayout.LayoutParams(0, 100);
            layoutParamsMc1.weight = 100 - person.getPc();
            mmc.setLayoutParams(layoutParamsMc1);
            mt.setText(person.getPc() + "%");
            matchContainer.setVisibility(View.VISIBLE);
        } else {
            matchContainer.setVisibility(View.GONE);
        }

        // Glide shows the person placeholder while loading. Returning false from both listener
        // methods leaves Glide's normal handling of the target in place.
        Glide.with(logoView)
                .load(person.getDisplayPhoto())
                .apply(new RequestOptions().placeholder(R.drawable.person))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A null model means there was no photo to load, so nothing is logged for
                        // it.
                        if (model != null) {
                            String msg = "";
                            if (e != null) {
                                e.printStackTrace();
                                msg = e.getMessage();
                            }
                            AppLogger.info("Glide onLoadFailed in MatchMakingPersonItem " + msg);
                        }
                        return false;
                    }


                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        logoView.setDisableCircularTransformation(false);
                        return false;
                    }
                })
                .into(logoView);

        String title = person.getPosition();
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(person.getCompany())) {
                title += " - " + person.getCompany();
            }
        } else {
            title = person.getCompany();
        }
        // A zero color clears any highlight left from a previously bound person.
        itemView.setBackgroundColor(getHighlightColor());
        ListItemUtils.setTextOrHide(title, infoText);
    }


    protected PersonItemHolder(View view, int colorCategory) {
        super(view, colorCategory);
        nameText = ViewFinders.findTextView(view, R.id.list_item_person_text);
        infoText = ViewFinders.findTextView(view, R.id.list_item_person_info);
        logoView = ViewFinders.findCircleImageView(view, R.id.list_item_person_logo);
        matchContainer = view.findViewById(R.id.list_item_match_container);
        roleText = view.findViewById(R.id.list_item_person_role_text);
        person = null;
    }

    @Override
    protected void reloadImage(Item item) {

    }

    /**
     * Reads the field set by bind, so it must only be called after bind. A confirmed match uses
     * the value from getCachedMode as the color; anything else gives zero.
     */
    protected int getHighlightColor() {
        return person.matchConfirmed ? getCachedMode() : 0;
    }
}
