/*
 * Shows appointments from AppointmentSource in one section labelled by TimeSectionLabeler, using
 * the requested sort order with CUSTOM as the default. The URI's "confirmed" parameter decides
 * whether only requested appointments load. Appointment rows open an appointment URI built from
 * the item key.
 */
package app.search2;

import android.net.Uri;

import app.model2.Item;
import app.model4.Appointment;
import app.model4.AppointmentSource;
import app.ordering.SortOrder;
import app.ordering.TimeSectionLabeler;
import app.search.FilterSet;
import app.util.UriUtils;
import sections.SectionBuilderBase;
import sections.SortedSectionBuilder;

public class MapSearch extends AbstractResultList {
    @Override
    protected SectionBuilderBase createLoader(FilterSet filter, SortOrder order, String query) throws Exception {
        SortedSectionBuilder builder = new SortedSectionBuilder(false);
        // Only the exact value "0" restricts the list to requested appointments; any other value,
        // or no parameter, passes false.
        String confirmed = uri.getQueryParameter("confirmed");
        builder.addSectionWithLimit(new AppointmentSource().setOnlyRequested("0".equals(confirmed)), order, SectionBuilderBase.DEFAULT_LIMIT,
                null, new TimeSectionLabeler(false));

        return builder;
    }

    @Override
    public Uri getRowUri(Item item) {
        if (item instanceof Appointment) {
            return UriUtils.appointmentUri(item.getKey());
        }

        return null;
    }

    public MapSearch(Uri uri, NavigationHost owner) {
        super(uri, owner, SortOrder.CUSTOM);
    }

    @Override
    public Class getItemClass() {
        return Appointment.class;
    }
}
