/*
 * Represents a calendar event shown among talks, labelled with the appointment category text.
 */
package app.lecture;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

public class PrivateTalk extends Talk {

    public PrivateTalk(String id, String title, String beginText, String endText, String location) {

        this();
        this.itemId = id;
        this.title = title;
        // An empty title is replaced by the default no-title text.
        if (TextUtils.isEmpty(title))
            this.title = SymeVexCFApp.getInstance().getString(R.string.no_title_default_text);
        this.beginText = beginText;
        this.endText = endText;
        this.location = location;
        this.category = SymeVexCFApp.getInstance().getString(R.string.appointment_text);
    }

    public PrivateTalk() {
        super();
    }

}
