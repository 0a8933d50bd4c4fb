/*
 * Parses a meeting room from server JSON: id, name, table number, optional creation and update
 * times, its open hours as a list of TimeSlot, and the table and online flags. Only the open hours
 * are exposed afterwards.
 */
package app.model4;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room {

    private String id;

    private String roomName;

    private boolean hasTables;

    private String tableNo;

    private Date createdAt;
    private Date updatedAt;

    private List<TimeSlot> openHours;

    private boolean isOnline;

    /**
     * Timestamps arrive as "yyyy-MM-dd HH:mm:ss" and are read as UTC, which the static block below
     * sets once.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A missing required key throws JSONException; a timestamp in another format throws
     * ParseException, and so does a malformed open-hours slot.
     */
    public static Room fromJson(JSONObject jo) throws ParseException, JSONException {

        Room room = new Room();

        room.id = jo.getString("id");
        room.roomName = jo.getString("room");
        room.tableNo = jo.getString("table_no");

        String createdAt = jo.optString("created_at");

        // optString yields "" for a missing key and the text "null" for a JSON null, so either
        // case leaves the date unset.
        if (!TextUtils.isEmpty(createdAt) && !createdAt.equals("null")) {
            room.createdAt = DATE_FORMAT.parse(createdAt);
        }

        String updatedAt = jo.optString("updated_at");

        if (!TextUtils.isEmpty(updatedAt) && !updatedAt.equals("null")) {
            room.updatedAt = DATE_FORMAT.parse(updatedAt);
        }

        JSONArray openHours = jo.getJSONArray("open_hours");

        List<TimeSlot> roomOpenHours = new ArrayList<>(openHours.length());

        for (int i = 0; i < openHours.length(); i++) {
            roomOpenHours.add(TimeSlot.fromJson(openHours.getJSONObject(i)));
        }

        room.openHours = roomOpenHours;

        room.hasTables = jo.getBoolean("has_tables");
        room.isOnline = jo.getBoolean("is_online");

        return room;
    }

    public List<TimeSlot> getOpenHours() {
        return openHours;
    }
}
