/*
 * View shown for an empty favorites list; it inflates view_favorites_help into itself. setHelpText
 * reads the "type" query parameter of a Uri and from it picks the texts, the icons and which
 * images are shown. For companies and lectures it sets showHelp, and onVisibilityChanged then runs
 * two endless fade animations that swap the "off" star, its arrow and the first text for the "on"
 * arrow, the completed star and the second text. onVisibilityChanged reads type and showHelp only
 * when the view becomes visible, so setHelpText has to be called before that to take effect.
 */
package app.favorites.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.bauma16.R;

public final class FavoritesHelpView extends RelativeLayout {
    private ImageView starOff, starOn, starOffArrow, starOnArrow;
    private ImageView starCompleted;
    private TextView text1, text2;
    /**
     * Set to true only for companies and lectures; type is kept so that onVisibilityChanged can
     * tell which images setHelpText hid.
     */
    private boolean showHelp = false;
    String type;
    private View view;
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;


    public FavoritesHelpView(Context context) {
        super(context);
        initViews(null, null);
    }


    /********************************************************************************/
    /* Initialize the layout
    /********************************************************************************/
    protected void initViews(LayoutInflater inflater, ViewGroup root) {

        // With null arguments the system inflater is used and the layout is attached to this
        // RelativeLayout as its children.
        if (inflater == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (root == null) {
            root = this;
        }


        view = inflater.inflate(R.layout.view_favorites_help, root);

        starOff = (ImageView) view.findViewById(R.id.fav_help_star_off);
        starOn = (ImageView) view.findViewById(R.id.fav_help_star_on);
        starCompleted= (ImageView) view.findViewById(R.id.fav_help_star_completed);
        starOffArrow = (ImageView) view.findViewById(R.id.fav_help_star_off_arrow);
        starOnArrow = (ImageView) view.findViewById(R.id.fav_help_star_on_arrow);
        text1 = (TextView) view.findViewById(R.id.fav_help_text_1);
        text2 = (TextView) view.findViewById(R.id.fav_help_text_2);

        // Both animations reverse and repeat without end, so one fades 1→0→1 while the other fades
        // 0→1→0 in step; each starts after a 5000 ms offset, and each fade lasts 1000 ms.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setRepeatMode(Animation.REVERSE);
        fadeOutAnimation.setRepeatCount(Animation.INFINITE);

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setRepeatMode(Animation.REVERSE);
        fadeInAnimation.setRepeatCount(Animation.INFINITE);

        final int duration = 1000;
        final int delay = 5000;
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.setStartOffset(delay);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setStartOffset(delay);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Each animation object is shared by three views, so those views fade together.
        if (visibility == VISIBLE) {
            if (showHelp) {
                starOff.startAnimation(fadeOutAnimation);
                starOffArrow.startAnimation(fadeOutAnimation);
                text1.startAnimation(fadeOutAnimation);

                starOnArrow.startAnimation(fadeInAnimation);
                starCompleted.startAnimation(fadeInAnimation);
                text2.startAnimation(fadeInAnimation);
            } else {
                // Without help animation the arrow and completed star are made visible, except for
                // the types whose setHelpText branch hid them.
                if (!"bookmarks".equals(type) && !"downloads".equals(type) && !"books".equals(type)) {
                    starOnArrow.setVisibility(View.VISIBLE);
                    starCompleted.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /********************************************************************************/
    /* Set the help text for the current type
    /********************************************************************************/
    public void setHelpText(Uri params) {
        int id1 = 0;
        int id2 = 0;

        // A missing or empty type returns at once, leaving the texts, the images and showHelp
        // unchanged.
        type = params.getQueryParameter("type");
        if (TextUtils.isEmpty(type)) return;

        if (type.equals("companies")) {
            id1 = R.string.fav_help_company_1;
            id2 = R.string.fav_help_company_2;
            showHelp = true;
        } else if (type.equals("lectures")) {
            id1 = R.string.fav_help_talk_1;
            id2 = R.string.fav_help_talk_2;
            showHelp = true;
            // Lectures reuse the company layout but show a reminder icon in place of the completed
            // star.
            starCompleted.setImageResource(R.drawable.icon_star_round_reminder);
        } else if (type.equals("products") || type.equals("companieswithproducts")) {
            id1 = R.string.no_favorites_product_text_long;
        } else if (type.equals("vehicles")) {
            id1 = R.string.no_favorites_vehicle_text_long;
        } else if (type.equals("jobs")) {
            id1 = R.string.no_favorites_job_text_long;
        } else if (type.equals("persons")) {
            id1 = R.string.no_favorites_person_text_long;
        } else if (type.equals("licenses")) {
            id1 = R.string.no_favorites_license_text_long;
        } else if (type.equals("bookmarks")) {
            id1 = R.string.no_favorites_bookmark_text_long;
            starOff.setImageResource(R.drawable.bookmark_off);
            starOn.setImageResource(R.drawable.bookmark_on);
            starCompleted.setVisibility(View.GONE);
            starOnArrow.setVisibility(View.GONE);
        } else if (type.equals("brands")) {
            id1 = R.string.no_favorites_brand_text_long;
        } else if (type.equals("infos")) {
            id1 = R.string.no_favorites_info_text_long;
        } else if (type.equals("themes")) {
            id1 = R.string.no_favorites_themes_text_long;
        } else if(type.equals("downloads")) {
            id1 = R.string.no_favorites_downloads_text_long;
            text1.setGravity(Gravity.CENTER);
            starOff.setVisibility(View.GONE);
            starOn.setVisibility(View.GONE);
            starCompleted.setVisibility(View.GONE);
            starOffArrow.setVisibility(View.GONE);
            starOnArrow.setVisibility(View.GONE);
        } else if (type.equals("books")) {
            id1 = R.string.no_favorites_books_text_long;
            text1.setGravity(Gravity.CENTER);
            starOn.setImageResource(R.drawable.isbn);
            starOff.setVisibility(View.GONE);
            starCompleted.setVisibility(View.GONE);
            starOffArrow.setVisibility(View.GONE);
            starOnArrow.setVisibility(View.GONE);
        }

        // An id of 0 means no text was chosen, as for an unknown type, so the texts from the
        // layout remain; resource ids are positive.
        if (id1 > 0) {
            text1.setText(id1);
        }

        if (id2 > 0) {
            text2.setText(id2);
        }
    }
}
