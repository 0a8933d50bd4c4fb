/*
 * Matchmaking list of chat contacts. startLoadTask issues an asynchronous MessageRequests call
 * that reports back to onSuccess. onSuccess stores contacts, recommendations and the
 * unread-message and contact-request totals, pushes the counts to MatchmakingManager and rebuilds
 * the list. updateCount adjusts one contact's unread count locally, but only once results exist
 * and no load is running. The "confirmed" URI value drives the server filter and the choice of
 * no-result text, and rows of view type 14 get an unread-aware view holder.
 */
package app.search2;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import app.listitem.GuideListAdapter;
import app.listitem.ItemTypeHandler;
import app.listitem.ItemViewHolder;
import app.listitem.MatchmakingUnreadViewHolder;
import app.matchmaking.MatchmakingManager;
import app.matchmaking2.ApiBase;
import app.matchmaking2.MessageRequests;
import app.matchmaking2.UserApi;
import app.model2.Item;
import app.model4.Person;
import app.model4.UserProfile;
import app.search.FilterSet;
import app.settings.AppLogger;
import app.util.MatchmakingUtils;
import app.util.UriUtils;
import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSearch extends MatchmakingResultList {
    /**
     * Raw "confirmed" parameter: "1" means confirmed only, any other non-null value means contact
     * requests, and null means neither mode.
     */
    private final String confirmedFilter;
    /**
     * Total unread count, first set from the server response and then adjusted by updateUnread.
     */
    private int unreadMessages;
    private int contactRequests;

    public MessageSearch(Uri uri, NavigationHost owner) {
        super(uri, owner, UserApi.SortOrder.MMSortDefault);

        confirmedFilter = uri.getQueryParameter("confirmed");
        // The inherited confirmedOnly flag is always set true, whatever the URI parameter says.
        confirmedOnly = true;
    }

    public void updateCount(String userId, int count) {
        // Ignored until results have loaded and while a load task is pending. The list adjusted is
        // the current user's contacts.
        if (loadedResults != null && currentTask == null) {
            UserProfile me = ApiBase.getCurrentUser(SymeVexCFApp.getInstance());
            if (me != null) {
                updateUnread(userId, me.contacts, count);
            }
        }
    }

    /**
     * Finds the contact by id, updates its count and the running total, and reruns the result task
     * over the loaded results. A null id or a missing contact changes nothing and triggers no
     * rebuild.
     */
    private void updateUnread(String userId, List<Person> list, int unreadMessages) {
        if (userId != null) {
            Person person = null;

            for (Person p : list) {
                if (!userId.equals(p.getId())) {
                    continue;
                }

                person = p;
                break;
            }

            if (person != null) {

                // a negative count means one more unread message
                if (unreadMessages < 0) {
                    person.unreadMessages++;
                    this.unreadMessages++;
                } else {
                    // A non-negative count is absolute, so the total moves by the difference. For
                    // example, a contact at 2 set to 5 adds 3, and set to 0 subtracts 2.
                    this.unreadMessages += unreadMessages - person.unreadMessages;
                    person.unreadMessages = unreadMessages;
                }

                executeTask(new AbstractResultList.ResultLoadTask(loadedResults, alphaFilter));
            }
        }
    }

    @Override
    protected FilterSet createDefaultFilter() {
        FilterSet filter = new FilterSet();
        // The same fixed filter is used regardless of the URI; getParams returns a fresh instance
        // of it on each call.
        filter.addFlagFilter("confirmedOnly", true);
        return filter;
    }

    @Override
    public String getNoResultText() {
        // Contact-request mode, meaning a non-null confirmed value other than "1", gets its own
        // empty message.
        if (hasContactRequests()) {
            return SymeVexCFApp.getInstance().getString(R.string.mm_no_contact_requests_found);
        }

        return SymeVexCFApp.getInstance().getString(R.string.mm_no_chats_found);
    }

    @Override
    public Uri getRowUri(Item item) {
        if (item instanceof Person) {
            return UriUtils.exhibitorUri((Person) item);
        }
        return null;
    }

    @Override
    protected AsyncTask<String, Void, Object> startLoadTask() {
        // Sends the raw confirmed value and the current alpha filter, and passes this object as
        // the response callback.
        return MessageRequests.getChatUsers(confirmedFilter, alphaFilter, SymeVexCFApp.getInstance().getApplicationContext(),
                false, this, profile, false, true);
    }

    @Override
    public void onSuccess(String response) {
        // The pending task is cleared first, which also lets updateCount act again.
        currentTask = null;

        try {
            JSONObject json = new JSONObject(response);
            profile.contacts = MatchmakingUtils.getUsers(json);
            profile.favourites = MatchmakingUtils.getRecommendations(json);
            // Contacts and favourites are already replaced by this point. A missing counter makes
            // getInt throw, and control jumps to the catch with no rebuild.
            unreadMessages = json.getInt("unread_messages");
            contactRequests = json.getInt("contact_requests");

            // The counts are published before the list rebuild starts.
            MatchmakingManager.getInstance().applyCounts(this);
            executeTask(new AbstractResultList.ResultLoadTask(loadedResults, alphaFilter));
        } catch (JSONException e) {
            AppLogger.error(e);
            // A parse failure is logged and forwarded to the callback.
            callback.onException(e);
        }
    }

    @Override
    protected ItemTypeHandler createDisplayer() {
        return new MessageViewHolderFactory();
    }

    /**
     * Handles view type 14 itself and leaves every other type to GuideListAdapter.
     */
    class MessageViewHolderFactory extends GuideListAdapter {
        @Override
        protected ItemViewHolder createViewHolder(int viewType, View convertView) {
            ItemViewHolder holder = null;
            int tagId = getTagId(viewType);
            // A holder cached on the view under this type's tag id is reused if it is a
            // MatchmakingUnreadViewHolder. Otherwise a new one is created and stored under that
            // tag.
            Object tag = convertView.getTag(tagId);

            switch (viewType) {
                case 14: {
                    if (tag != null && tag instanceof MatchmakingUnreadViewHolder) {
                        holder = (MatchmakingUnreadViewHolder) tag;
                    } else {
                        holder = new MatchmakingUnreadViewHolder(convertView);
                        convertView.setTag(tagId, holder);
                    }
                    break;
                }
                default:
                    holder = super.createViewHolder(viewType, convertView);
                    break;
            }

            return holder;
        }
    }

    public int getContactRequests() {
        return contactRequests;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public boolean isConfirmedOnly() {
        return "1".equals(confirmedFilter);
    }

    public boolean hasContactRequests() {
        return confirmedFilter != null && !isConfirmedOnly();
    }

    @Override
    public FilterSet getParams() {
        return createDefaultFilter();
    }
}
