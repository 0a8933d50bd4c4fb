/*
 * Serves the appointments held by MatchmakingManager as repository items, optionally narrowed to
 * one person and to requests still awaiting an answer. Set the filters with the chained setters
 * before loading; they stay in effect for every later load.
 */
package app.model4;

import java.util.ArrayList;

import app.matchmaking.MatchmakingManager;
import app.model2.Item;
import app.model2.LoadMode;
import app.model2.RepositoryBase;

public class AppointmentSource extends RepositoryBase {

    protected boolean onlyRequested;
    protected Person filterPerson;

    @Override
    public ArrayList<Item> loadItems(LoadMode mode) {

        // With no filter set, the manager's own list is returned itself, not a copy, so callers
        // see later changes to it.
        if (!onlyRequested && filterPerson == null) {
            return (ArrayList) MatchmakingManager.getInstance().appointments;
        } else {
            ArrayList<Item> filtered = new ArrayList<Item>();

            for (Appointment a : MatchmakingManager.getInstance().appointments) {

                // A person filter keeps an appointment when that person is its organiser or one of
                // its participants, compared by id.
                if (filterPerson != null) {
                    boolean foundPerson = false;

                    if (a.getOrganiser() != null && filterPerson.getId().equals(a.getOrganiser().getId())) {
                        foundPerson = true;
                    } else {
                        for (Person p : a.getParticipants()) {
                            if (p.getId().equals(filterPerson.getId())) {
                                foundPerson = true;
                                break;
                            }
                        }
                    }

                    if (!foundPerson) continue;
                }

                // onlyRequested keeps only appointments someone else asked for that are still in
                // the Requested state; when both filters are set, both must pass.
                if (!onlyRequested || (a.requestedByOther && a.getStatus() == Appointment.Status.MAStatusRequested))
                    filtered.add(a);
            }

            return filtered;
        }

    }

    @Override
    public Item loadItem(LoadMode mode, final String id) {

        // Linear search comparing the id against getId(); returns null when no appointment
        // matches.
        for (Appointment a : MatchmakingManager.getInstance().appointments) {
            if (id.equals(a.getId())) {
                return a;
            }
        }

        return null;
    }

    @Override
    public Class getEntityClass() {
        return Appointment.class;
    }

    public AppointmentSource setOnlyRequested(boolean onlyRequested) {
        this.onlyRequested = onlyRequested;
        return this;
    }

    public AppointmentSource setFilterPerson(Person filterPerson) {
        this.filterPerson = filterPerson;
        return this;
    }
}
