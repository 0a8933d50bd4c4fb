/*
 * Binds a talk or appointment to a list row: color bar and category, an icon from stored event
 * files, the title, a time and location line, a mode image chosen by item type and status, a
 * reservation traffic light, and optional spacing or dividers read from app settings. bind sets
 * entity first, then calls bindTimeInfo and, when an event API URL is configured,
 * updateTrafficLight. reloadImage reuses getImageFile so both agree on the icon file. The spacing
 * field is -1 from the one-argument constructor; when positive, it replaces the mode image as a
 * drawable resource.
 */
package app.listitem;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.DownloadEntry;
import app.api.EventRegistration;
import androidx.core.content.ContextCompat;
import app.lecture.PrivateTalk;
import app.lecture.Talk;
import app.model2.Item;
import app.model4.Appointment;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.AppUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class TalkItemHolder extends ModeViewHolder {
    private final TextView titleText;
    private final TextView infoText;
    private final TextView categoryText;
    private final ImageView iconView;
    private final View colorView;
    private final ImageView trafficLightView;
    private final TextView reservationText;
    private final LinearLayout wrapper;
    private final View dividerView;
    private final int spacing;

    public TalkItemHolder(View view, int spacing) {
        super(view, 5);
        titleText = view.findViewById(R.id.list_item_talk_text);
        infoText = view.findViewById(R.id.list_item_talk_info);
        categoryText = view.findViewById(R.id.list_item_talk_kategorie_text);
        iconView = view.findViewById(R.id.list_item_talk_icon);
        colorView = view.findViewById(R.id.list_item_talk_color);
        trafficLightView = view.findViewById(R.id.list_item_talk_ampel);
        reservationText = view.findViewById(R.id.list_item_talk_reservation);
        wrapper = view.findViewById(R.id.list_item_talk_wrapper);
        dividerView = view.findViewById(R.id.list_item_talk_divider);
        // The color bar is hidden once per holder here, not in bind, so it stays hidden for every
        // item this holder later shows.
        if (!SymeVexCFApp.getInstance().hasTalkColors()) {
            colorView.setVisibility(View.GONE);
        }
        this.spacing = spacing;
    }

    TalkItemHolder(final View itemView) {
        this(itemView, -1);
    }

    private void updateTrafficLight(Talk talk) {
        DownloadEntry status = EventRegistration.getStatus(talk.getId());
        // No registration status for the talk id hides both the light and the reservation label.
        if (status == null) {
            trafficLightView.setVisibility(View.GONE);
            reservationText.setVisibility(View.GONE);
        } else {
            EventRegistration.AvailabilityStatus availability = status.getType();
            int iconId = 0;
            if (availability != null) {
                switch (availability) {
                    case RED:
                        iconId = R.drawable.ic_traffic_light_red;
                        break;
                    case GREEN:
                        iconId = R.drawable.ic_traffic_light_green;
                        break;
                    case YELLOW:
                        iconId = R.drawable.ic_traffic_light_yellow;
                        break;
                }

                // Only RED, GREEN and YELLOW map to an icon; a null availability or any other
                // value leaves the light as it was.
                if (iconId != 0) {
                    trafficLightView.setVisibility(View.VISIBLE);
                    trafficLightView.setImageDrawable(ContextCompat.getDrawable(trafficLightView.getContext(), iconId));
                }
            }
            // The reservation label follows the status's enabled flag, independent of the light.
            if (status.isEnabled()) {
                reservationText.setVisibility(View.VISIBLE);
            } else {
                reservationText.setVisibility(View.GONE);
            }
        }
    }

    private File getImageFile(Talk talk) {
        String imgName = talk.getSingleLogo();
        // Without a single logo name no file is looked up, and bind hides the icon.
        if (!TextUtils.isEmpty(imgName)) {
            return StorageManager.INSTANCE.getEventFile(imgName);
        }
        return null;
    }

    private void bindTimeInfo(Talk talk) {
        String talkLocation = talk.getDisplayLocation();

        // Start and end are formatted as one range, and any location is appended after " - "; for
        // example, range "10:00-11:00" with room "Hall 2" gives "10:00-11:00 - Hall 2".
        String strDateTime = AppUtils.formatDateRange(talk.getStartDate(), talk.getEndDate(), true);
        boolean isModified = false;

        // check change and cancel flags
        if (talk.hasTimeChangedFlag()) {
            // time has been changed
            strDateTime = SymeVexCFApp.getInstance().getString(R.string.item_changed, strDateTime);
            isModified = true;
        } else if (talk.hasCancelledFlag()) {
            // talk has been cancelled
            strDateTime = SymeVexCFApp.getInstance().getString(R.string.cancelled);
            // Clearing the location keeps a cancelled talk from showing a room.
            talkLocation = null;
            isModified = true;
        }

        if (!TextUtils.isEmpty(talkLocation)) {
            if (talk.hasRoomChangedFlag()) {
                // change location
                talkLocation = SymeVexCFApp.getInstance().getString(R.string.item_changed, talkLocation);
                isModified = true;
            }
            strDateTime += " - " + talkLocation;
        }

        CharSequence text = strDateTime;
        // Only changed or cancelled text is parsed as HTML, so any markup in those resource
        // strings renders. Plain text is set as is, leaving characters such as < in a location
        // untouched.
        if (isModified) {
            text = Html.fromHtml(strDateTime);
        }

        ListItemUtils.setTextOrHide(text, infoText);
    }

    @Override
    protected void reloadImage(final Item item) {
        final File imageFile = getImageFile((Talk) item);
        ListItemUtils.loadBitmapInto(imageFile, iconView);
    }

    @Override
    public void bind(final Item item) {
        final Talk talk = (Talk) item;
        entity = talk;

        int color = talk.getColor();
        // A color of -1 draws the bar opaque white, and the category falls back to the app's
        // primary color.
        if (color == -1) {
            color = Color.argb(255, 255, 255, 255);
            categoryText.setTextColor(ContextCompat.getColor(getItemView().getContext(), R.color.primary_color));
        } else {
            categoryText.setTextColor(color);
        }

        colorView.setBackgroundColor(color);

        // The first match wins: a positive spacing, then PrivateTalk, then the model4 Appointment
        // status, then the lecture Appointment status, and only then the talk flags.
        if (!isDragEnabled()) {
            getModeImage().setVisibility(View.VISIBLE);
            if (this.spacing > 0) {
                getModeImage().setImageResource(this.spacing);
            } else if (item instanceof PrivateTalk) {
                getModeImage().setImageResource(R.drawable.appointment);
            } else if (item instanceof Appointment) {
                Appointment appointment = (Appointment) item;
                switch (appointment.getStatus()) {
                    // Each status maps to its own icon; any unlisted status falls back to the
                    // plain appointment icon.
                    case MAStatusRequested:
                        getModeImage().setImageResource(R.drawable.appointment_requested);
                        break;
                    case MAStatusConfirmed:
                        getModeImage().setImageResource(R.drawable.appointment_confirmed);
                        break;
                    case MAStatusCancelled:
                        getModeImage().setImageResource(R.drawable.appointment_cancelled);
                        break;
                    default:
                        getModeImage().setImageResource(R.drawable.appointment);
                }
            } else if (item instanceof app.lecture.Appointment) {
                app.lecture.Appointment appointment = (app.lecture.Appointment) item;
                switch (appointment.getStatus()) {
                    case CAStatusRequested:
                        getModeImage().setImageResource(R.drawable.appointment_requested);
                        break;
                    case CAStatusConfirmed:
                        getModeImage().setImageResource(R.drawable.appointment_confirmed);
                        break;
                    case CAStatusCancelled:
                        getModeImage().setImageResource(R.drawable.appointment_cancelled);
                        break;
                    case CAStatusVMPAccepted:
                        getModeImage().setImageResource(R.drawable.appointment_vmp_confirmed);
                        break;
                    case CAStatusVMPPending:
                        getModeImage().setImageResource(R.drawable.appointment_vmp_pending);
                        break;
                    case CAStatusVMPRequested:
                        getModeImage().setImageResource(R.drawable.appointment_vmp_requested);
                        break;
                    case CAStatusVMPRejected:
                    // Rejected and revoked share the cancelled icon.
                    case CAStatusVMPRevoked:
                        getModeImage().setImageResource(R.drawable.appointment_vmp_cancelled);
                        break;
                    case CAStatusVMPPrivate:
                        getModeImage().setImageResource(R.drawable.appointment_vmp_private);
                        break;
                    default:
                        getModeImage().setImageResource(R.drawable.appointment);
                }
            } else {
                // Flag 2 keeps the slot's space but hides the image; other talks get the base
                // class's mode view.
                if (talk.hasFlag(2)) {
                    getModeImage().setVisibility(View.INVISIBLE);
                } else {
                    updateModeView();
                }
            }
        }

        ListItemUtils.setTextOrHide(talk.getTalkCategory(), categoryText);
        // Flag 16 tints the row with the value of getCachedMode; zero clears a tint left from a
        // recycled row.
        itemView.setBackgroundColor(talk.hasFlag(16) ? getCachedMode() : 0);

        final File imageFile = getImageFile(talk);
        if (imageFile == null) {
            iconView.setVisibility(View.GONE);
        } else {
            if (!ListItemUtils.loadBitmapInto(imageFile, iconView)) {
                loadImage(imageFile, talk);
            }
        }

        titleText.setText(talk.getRawTitle());

        // The same flag 2 that hides the mode image makes the row clickable.
        if (talk.hasFlag(2)) {
            itemView.setClickable(true);
        } else {
            // mark list item as not clickable
            itemView.setClickable(false);
        }

        bindTimeInfo(talk);

        // Without an event API URL no status is looked up, and both traffic light views are
        // hidden.
        if (AppSettings.hasEventApiUrl()) {
            updateTrafficLight(talk);
        } else {
            trafficLightView.setVisibility(View.GONE);
            reservationText.setVisibility(View.GONE);
        }

        // dividers are only drawn if the default divider is disabled and item dividers are enabled
        boolean drawDividers = !AppSettings.isDefaultTalkListDividerEnabled() && AppSettings.isTalkListItemDividerEnabled();
        if (wrapper != null) {
            try {
                Resources resources = itemView.getResources();
                // A setting of 8 dp on a screen with density 2.0 gives 16 pixels, applied to top
                // and bottom.
                if (AppSettings.getTalkListItemSpacing() > 0) {
                    // only update when a spacing is set
                    int pl = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTalkListItemSpacing(), resources.getDisplayMetrics());
                    wrapper.setPadding(wrapper.getPaddingLeft(), pl, wrapper.getPaddingRight(), pl);
                } else if (drawDividers && !talk.isSelected()) {
                    int pl = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
                    wrapper.setPadding(wrapper.getPaddingLeft(), wrapper.getPaddingTop(), wrapper.getPaddingRight(), pl);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.error("Error while applying Talk List Item Spacing: " + e.getMessage());
            }
        }

        // When dividers are off, the divider's visibility is not touched; when they are on, only a
        // selected talk shows it.
        if (dividerView != null && drawDividers) {
            if (talk.isSelected()) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.GONE);
            }
        }
    }
}
