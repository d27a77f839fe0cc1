package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub server's schedule paths: the rooms (data.json "meetingRooms") with the day's bookings,
 * booking a meeting (kept in memory while the server runs, refused when the room is taken), and
 * revoking it. A new meeting, and a revoked one, is pushed as a schedule message from
 * sip:ultrapoweroa to each attendee through the IM relay (ImApi.deliver).
 */
class ScheduleApi {
    static final String SENDER = "sip:ultrapoweroa";
    static final List<JSONObject> meetings = new ArrayList<JSONObject>();
    static final AtomicInteger ids = new AtomicInteger(1000);

    static void register(final MeServer s) {
        // curtime (yyyy-MM-dd), mobile, md5 → {"result":"1","md5","rooms":[...],"bookings":[that day's]}
        s.on("/MeOpen/mobile/getMeetingInfo", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                JSONArray rooms = s.data.optJSONArray("meetingRooms");
                rooms = rooms == null ? new JSONArray() : rooms;
                JSONArray bookings = new JSONArray();
                synchronized (meetings) {
                    for (JSONObject m : meetings) {
                        if (m.getString("meetingday").equals(p.get("curtime"))) {
                            bookings.put(new JSONObject().put("roomid", m.getString("roomid"))
                                    .put("starttime", m.getString("starttime")).put("endtime", m.getString("endtime")));
                        }
                    }
                }
                String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(rooms.toString().getBytes("UTF-8"))).toString(16);
                return new JSONObject().put("result", "1").put("md5", md5).put("rooms", rooms).put("bookings", bookings).toString();
            }
        });
        // The add-meeting form → {"result":"1","pid"} or {"result":"0","message"}.
        s.on("/MeOpen/mobile/addMeeting", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                String day = p.get("meetingday"), start = p.get("starttime"), end = p.get("endtime"), room = p.get("roomid");
                if (isBlank(p.get("title"))) {
                    return refuse("会议主题不能为空");
                }
                if (isBlank(day) || isBlank(start) || isBlank(end) || start.compareTo(end) >= 0) {
                    return refuse("会议时间不正确");
                }
                JSONObject m = new JSONObject();
                synchronized (meetings) {
                    for (JSONObject o : meetings) {
                        if (o.getString("roomid").equals(room) && o.getString("meetingday").equals(day)
                                && start.compareTo(o.getString("endtime")) < 0 && o.getString("starttime").compareTo(end) < 0) {
                            return refuse("该会议室在此时段已被预定");
                        }
                    }
                    for (Map.Entry<String, String> e : p.entrySet()) {
                        m.put(e.getKey(), e.getValue());
                    }
                    m.put("pid", String.valueOf(ids.incrementAndGet()));
                    meetings.add(m);
                }
                push(m, "add");
                return new JSONObject().put("result", "1").put("pid", m.getString("pid")).toString();
            }
        });
        // pid → {"result":"1","pid"} or {"result":"0","message"}.
        s.on("/MeOpen/mobile/delMeeting", new MeServer.Handler() {
            public String handle(Map<String, String> p, HttpExchange ex) throws Exception {
                JSONObject gone = null;
                synchronized (meetings) {
                    for (JSONObject m : meetings) {
                        if (m.getString("pid").equals(p.get("pid"))) {
                            gone = m;
                        }
                    }
                    meetings.remove(gone);
                }
                if (gone == null) {
                    return refuse("会议不存在或已撤销");
                }
                push(gone, "cancel");
                return new JSONObject().put("result", "1").put("pid", gone.getString("pid")).toString();
            }
        });
    }

    /** Sends the meeting as a schedule message to every attendee account in corpmancode. */
    static void push(JSONObject meeting, String action) throws Exception {
        String text = new JSONObject(meeting.toString()).put("action", action).toString();
        for (String account : meeting.optString("corpmancode").split(",")) {
            if (!account.trim().isEmpty()) {
                ImApi.deliver(SENDER, account.trim(), text);
            }
        }
    }

    static String refuse(String message) throws Exception {
        return new JSONObject().put("result", "0").put("message", message).toString();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
