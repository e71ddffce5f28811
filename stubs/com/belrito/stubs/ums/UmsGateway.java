package com.belrito.stubs.ums;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State of the UMS messaging gateway stand-in (see {@link UmsServer}): users with their vCards,
 * presence, personal assistant, contact storage, device registrations, messages and MUC queues,
 * and the chat rooms. Seeded from the data file; every write changes what the next read returns.
 * A message sent by one user shows in the changelog of the other.
 */
final class UmsGateway {

    /** An answer: HTTP code and JSON body. */
    static final class Reply {
        final int httpCode;
        final JsonObject body;

        Reply(int httpCode, JsonObject body) {
            this.httpCode = httpCode;
            this.body = body;
        }
    }

    private static final class User {
        final String jid;
        final JsonObject profile;
        JsonObject vcard;
        final JsonObject presence = new JsonObject();
        /** The presence each device of the user sent for itself (by resource); shown while the user has set none. */
        final Map<String, JsonObject> devicePresence = new LinkedHashMap<>();
        final Set<String> subscriptions = new LinkedHashSet<>();
        String contactStorage;
        long contactStorageTs;
        final Map<String, JsonObject> registrations = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
        final JsonArray mucInfo = new JsonArray();
        final JsonArray mucGCInfo = new JsonArray();
        final JsonArray mucInviteInfo = new JsonArray();

        User(JsonObject profile) {
            this.profile = profile;
            this.jid = profile.get("jid").getAsString().toLowerCase();
        }
    }

    private static final class Room {
        final String jid;
        final String owner;
        final String mucKey;
        final JsonObject config;
        final Map<String, JsonObject> participants = new LinkedHashMap<>();
        final Map<String, String> pendingSubscribers = new LinkedHashMap<>();
        final Map<String, JsonObject> pendingGuests = new LinkedHashMap<>();

        Room(String jid, String owner, String mucKey, JsonObject config) {
            this.jid = jid;
            this.owner = owner;
            this.mucKey = mucKey;
            this.config = config;
        }
    }

    /** Keys of the room configuration as it is set (MUCRoomSetConfig) and as it is read back (MUCRoomConfigResponse). */
    private static final Map<String, String> CONFIG_KEYS = new HashMap<>();

    static {
        CONFIG_KEYS.put("muc#conferenceid", "muc#conferenceID");
        CONFIG_KEYS.put("muc#conferencebridgeid", "muc#conferencebridgeID");
        CONFIG_KEYS.put("muc#conferencealternatedialinnumbers", "muc#conferenceAltDialInNumbers");
    }

    private static final Pattern TIMESTAMP = Pattern.compile("<timestamp[^>]*>\\s*(\\d+)\\s*</timestamp>");

    private final String version;
    private final JsonObject features;
    private final String mucDomain;
    private final JsonObject roomDefaults;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long lastTs;
    private int counter;

    UmsGateway(JsonObject data) {
        version = data.get("version").getAsString();
        features = data.getAsJsonObject("features");
        mucDomain = data.get("mucDomain").getAsString();
        roomDefaults = data.getAsJsonObject("roomDefaults");
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject profile = e.getAsJsonObject();
            User user = new User(profile);
            if (profile.has("vcard")) {
                user.vcard = new JsonObject();
                user.vcard.addProperty("jid", user.jid);
                user.vcard.addProperty("ts", now());
                user.vcard.addProperty("vcard", profile.get("vcard").getAsString());
            }
            if (profile.has("presence")) {
                copyInto(profile.getAsJsonObject("presence"), user.presence);
            }
            if (profile.has("subscriptions")) {
                for (JsonElement s : profile.getAsJsonArray("subscriptions")) {
                    user.subscriptions.add(s.getAsString().toLowerCase());
                }
            }
            users.put(user.jid, user);
        }
        if (data.has("rooms")) {
            for (JsonElement e : data.getAsJsonArray("rooms")) {
                JsonObject r = e.getAsJsonObject();
                Room room = new Room(r.get("roomJid").getAsString().toLowerCase(), r.get("owner").getAsString().toLowerCase(),
                        r.get("mucKey").getAsString(), roomConfigFrom(r.getAsJsonObject("config")));
                for (JsonElement p : r.getAsJsonArray("participants")) {
                    JsonObject participant = p.getAsJsonObject();
                    room.participants.put(participant.get("jid").getAsString().toLowerCase(), participant);
                }
                if (r.has("guestRequests")) {
                    for (JsonElement g : r.getAsJsonArray("guestRequests")) {
                        JsonObject guest = g.getAsJsonObject();
                        room.pendingGuests.put(guest.get("guestJID").getAsString().toLowerCase(), guest);
                        JsonObject item = mucItem(room.jid, "guest_request", null);
                        copyInto(guest, item);
                        users.get(room.owner).mucGCInfo.add(item);
                    }
                }
                rooms.put(room.jid, room);
            }
        }
        for (User user : users.values()) {
            if (user.profile.has("invites")) {
                for (JsonElement e : user.profile.getAsJsonArray("invites")) {
                    JsonObject invite = e.getAsJsonObject();
                    JsonObject item = mucItem(invite.get("roomJid").getAsString(), "invite", invite.get("inviterJid").getAsString());
                    item.add("inviterJid", invite.get("inviterJid"));
                    user.mucInviteInfo.add(item);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------ helpers

    static JsonObject status(boolean success, String code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("type", success ? "success" : "error");
        status.addProperty("code", code);
        status.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("status", status);
        return body;
    }

    private static Reply ok(String code, String message) {
        return new Reply(200, status(true, code, message));
    }

    private static Reply ok(JsonObject body) {
        if (!body.has("status")) {
            body.add("status", status(true, "0000000", "OK").get("status"));
        }
        return new Reply(200, body);
    }

    private static Reply error(int httpCode, String code, String message) {
        return new Reply(httpCode, status(false, code, message));
    }

    private static void copyInto(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            to.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    /** Server time in ms, strictly increasing so that changelogs never miss a change. */
    private long now() {
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        return lastTs;
    }

    private String nextId(String prefix) {
        return prefix + "-" + (++counter);
    }

    private User user(String jid) {
        return users.get(jid.toLowerCase());
    }

    private boolean featureEnabled(String scope, String name) {
        JsonArray list = features.getAsJsonArray(scope);
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject f = e.getAsJsonObject();
                if (name.equalsIgnoreCase(str(f, "name"))) {
                    return f.has("enabled") && f.get("enabled").getAsBoolean();
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------ version, registration

    synchronized JsonObject version() {
        JsonObject body = new JsonObject();
        body.addProperty("version", version);
        body.add("features", features.deepCopy());
        return ok(body).body;
    }

    synchronized Reply register(String user, String jid, String udid, JsonObject body) throws UmsServer.BadRequest {
        if (!user.equalsIgnoreCase(jid)) {
            return error(403, "403", "Registration for another user");
        }
        JsonObject registration = body.getAsJsonObject("registration");
        if (registration == null || str(registration, "token") == null) {
            throw new UmsServer.BadRequest("registration.token is missing");
        }
        user(user).registrations.put(udid, body.deepCopy());
        return ok("0000000", "Device registered");
    }

    synchronized Reply unregister(String user, String jid, String udid) {
        if (!user.equalsIgnoreCase(jid)) {
            return error(403, "403", "Registration of another user");
        }
        if (user(user).registrations.remove(udid) == null) {
            return error(404, "404", "Device not registered");
        }
        return ok("0000000", "Device unregistered");
    }

    // ------------------------------------------------------------------------------ vCards

    synchronized Reply vcards(JsonObject body) throws UmsServer.BadRequest {
        JsonArray requested = body.getAsJsonArray("vcards");
        if (requested == null) {
            throw new UmsServer.BadRequest("vcards is missing");
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : requested) {
            JsonObject wanted = e.getAsJsonObject();
            User owner = str(wanted, "jid") == null ? null : user(str(wanted, "jid"));
            if (owner == null || owner.vcard == null) {
                continue;
            }
            long known = -1;
            try {
                known = Long.parseLong(str(wanted, "ts"));
            } catch (NumberFormatException | NullPointerException ignored) {
                // no usable timestamp: send the vCard
            }
            if (owner.vcard.get("ts").getAsLong() > known) {
                result.add(owner.vcard.deepCopy());
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("vcards", result);
        return ok(reply);
    }

    synchronized Reply setVCard(String user, String jid, JsonObject body) throws UmsServer.BadRequest {
        if (!user.equalsIgnoreCase(jid)) {
            return error(403, "403", "vCard of another user");
        }
        String vcard = str(body, "vcard");
        if (vcard == null || vcard.isEmpty()) {
            throw new UmsServer.BadRequest("vcard is missing");
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("jid", user);
        stored.addProperty("ts", now());
        stored.addProperty("vcard", vcard);
        user(user).vcard = stored;
        return ok("0000000", "vCard stored");
    }

    // ------------------------------------------------------------------------------ presence

    private JsonObject presenceOf(User user, boolean withAssistant) {
        JsonObject p = new JsonObject();
        p.addProperty("jid", user.jid);
        JsonObject shown = user.presence.has("show") || user.devicePresence.isEmpty() ? user.presence
                : user.devicePresence.values().iterator().next();
        p.addProperty("show", shown.has("show") ? shown.get("show").getAsString() : "unavailable");
        p.addProperty("pri", shown.has("pri") ? shown.get("pri").getAsInt() : 0);
        for (String key : new String[] {"text", "loc", "res", "timestamp"}) {
            if (user.presence.has(key)) {
                p.add(key, user.presence.get(key).deepCopy());
            }
        }
        if (withAssistant) {
            for (String key : new String[] {"attendantNumber", "expiration", "ringSplash", "alertMeFirst", "paEnabled"}) {
                if (user.presence.has(key)) {
                    p.add(key, user.presence.get(key).deepCopy());
                }
            }
        }
        return p;
    }

    synchronized Reply presence(String user, JsonObject body, boolean v2) throws UmsServer.BadRequest {
        JsonArray jids = body.getAsJsonArray("jids");
        if (jids == null) {
            throw new UmsServer.BadRequest("jids is missing");
        }
        User self = user(user);
        boolean noSubscription = featureEnabled("domain", "no sub");
        JsonArray result = new JsonArray();
        for (JsonElement e : jids) {
            User other = user(e.getAsString());
            if (other != null && (other == self || noSubscription || self.subscriptions.contains(other.jid))) {
                JsonObject p = presenceOf(other, v2);
                // aggregation: while the user has a call up at the SIP network, the user (to others and to herself) reads on a call
                if (other.profile.has("number") && featureEnabled("system", "presence aggregation v3")
                        && com.belrito.stubs.voip.SipNetwork.onCall(other.profile.get("number").getAsString())) {
                    p.addProperty("show", "dnd");
                    p.addProperty("pri", 80);
                }
                result.add(p);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("users", result);
        return ok(reply);
    }

    synchronized Reply show(String user, String version, JsonObject body) throws UmsServer.BadRequest {
        String show = str(body, "show");
        if (show == null) {
            throw new UmsServer.BadRequest("show is missing");
        }
        if (version == null && str(body, "res") != null) {
            // a device's own presence (its resource named): it shows while the user has set no availability
            JsonObject device = new JsonObject();
            device.addProperty("show", show);
            device.addProperty("pri", body.has("pri") ? body.get("pri").getAsInt() : 0);
            user(user).devicePresence.put(str(body, "res"), device);
            JsonObject reply = new JsonObject();
            reply.add("presence", presenceOf(user(user), true));
            return ok(reply);
        }
        JsonObject p = user(user).presence;
        p.addProperty("show", show);
        p.addProperty("pri", body.has("priority") ? body.get("priority").getAsInt() : 0);
        p.addProperty("timestamp", now());
        if (version != null) {
            p.addProperty("paEnabled", true);
            setOrRemove(p, "attendantNumber", body.get("xfernumber"));
            setOrRemove(p, "expiration", body.get("expirationDate"));
            setOrRemove(p, "ringSplash", body.get("ringsplash"));
            if ("/v4".equals(version)) {
                setOrRemove(p, "alertMeFirst", body.get("alertMeFirst"));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("presence", presenceOf(user(user), true));
        return ok(reply);
    }

    private static void setOrRemove(JsonObject o, String key, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            o.remove(key);
        } else {
            o.add(key, value.deepCopy());
        }
    }

    synchronized Reply clearShow(String user, String version) {
        JsonObject p = user(user).presence;
        p.remove("show");
        p.remove("pri");
        if (version != null) {
            for (String key : new String[] {"paEnabled", "attendantNumber", "expiration", "ringSplash", "alertMeFirst"}) {
                p.remove(key);
            }
        }
        p.addProperty("timestamp", now());
        return ok("0000000", "Presence cleared");
    }

    synchronized Reply setLocation(String user, JsonObject body) throws UmsServer.BadRequest {
        if (str(body, "lclt") == null && str(body, "cnty") == null && str(body, "reg") == null) {
            throw new UmsServer.BadRequest("location is empty");
        }
        JsonObject loc = new JsonObject();
        loc.addProperty("city", str(body, "lclt"));
        loc.addProperty("cntry", str(body, "cnty"));
        loc.addProperty("reg", str(body, "reg"));
        loc.addProperty("tz", str(body, "tz"));
        user(user).presence.add("loc", loc);
        return ok("0000000", "Location set");
    }

    synchronized Reply setLocationText(String user, JsonObject body) throws UmsServer.BadRequest {
        if (str(body, "text") == null) {
            throw new UmsServer.BadRequest("text is missing");
        }
        JsonObject loc = new JsonObject();
        loc.addProperty("loctext", str(body, "text"));
        loc.addProperty("tz", str(body, "tz"));
        user(user).presence.add("loc", loc);
        return ok("0000000", "Location set");
    }

    synchronized Reply clearLocation(String user) {
        user(user).presence.remove("loc");
        return ok("0000000", "Location removed");
    }

    synchronized Reply setFreeText(String user, JsonObject body) throws UmsServer.BadRequest {
        if (str(body, "freeText") == null) {
            throw new UmsServer.BadRequest("freeText is missing");
        }
        user(user).presence.addProperty("text", str(body, "freeText"));
        return ok("0000000", "Free text set");
    }

    synchronized Reply clearFreeText(String user) {
        user(user).presence.remove("text");
        return ok("0000000", "Free text removed");
    }

    synchronized Reply personalAssistant(String user, boolean v2) {
        User u = user(user);
        JsonObject p = u.presence;
        JsonObject pa = new JsonObject();
        pa.addProperty("fullJid", u.jid);
        boolean empty = !p.has("paEnabled");
        pa.addProperty("isEmpty", empty);
        String xfer = str(p, "attendantNumber");
        pa.addProperty("xfernumber", xfer);
        pa.addProperty("xfernumberEnabled", xfer != null && !xfer.isEmpty());
        if (p.has("ringSplash")) {
            pa.add("ringsplash", p.get("ringSplash").deepCopy());
        }
        if (p.has("timestamp")) {
            pa.addProperty("timestamp", p.get("timestamp").getAsString());
        }
        JsonObject alert = p.has("alertMeFirst") ? p.getAsJsonObject("alertMeFirst") : null;
        if (v2) {
            if (alert != null) {
                pa.add("alertMe", alert.deepCopy());
            }
        } else if (alert != null) {
            copyInto(alert, pa);
        }
        JsonObject reply = new JsonObject();
        reply.add("personalAssistant", pa);
        return ok(reply);
    }

    synchronized Reply subscribe(String user, String target) {
        User other = user(target);
        if (other == null) {
            return error(404, "404", "Unknown user " + target);
        }
        user(user).subscriptions.add(other.jid);
        return ok("0000000", "Subscribed");
    }

    // ------------------------------------------------------------------------------ contact storage

    synchronized Reply contactStorage(String user, long since) {
        User u = user(user);
        JsonObject reply = new JsonObject();
        if (u.contactStorage != null && u.contactStorageTs > since) {
            reply.addProperty("contactstorage", u.contactStorage);
            reply.addProperty("contactstorage-ts", u.contactStorageTs);
        }
        return ok(reply);
    }

    synchronized Reply setContactStorage(String user, String jid, JsonObject body) throws UmsServer.BadRequest {
        if (!user.equalsIgnoreCase(jid)) {
            return error(403, "403", "Contact storage of another user");
        }
        String storage = str(body, "contactstorage");
        String blob = str(body, "cs-ts-blob");
        if (storage == null || blob == null) {
            throw new UmsServer.BadRequest("contactstorage and cs-ts-blob are required");
        }
        Matcher m;
        try {
            Base64.getDecoder().decode(storage);
            m = TIMESTAMP.matcher(new String(Base64.getDecoder().decode(blob), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new UmsServer.BadRequest("Malformed body: contact storage is not base64");
        }
        if (!m.find()) {
            throw new UmsServer.BadRequest("Malformed body: cs-ts-blob holds no timestamp");
        }
        User u = user(user);
        u.contactStorage = storage;
        u.contactStorageTs = Long.parseLong(m.group(1));
        return ok("0000000", "Contact storage stored");
    }

    // ------------------------------------------------------------------------------ messages

    synchronized Reply send(String user, JsonObject body) throws UmsServer.BadRequest {
        JsonObject message = body.getAsJsonObject("message");
        if (message == null || str(message, "msgid") == null || str(message, "type") == null || str(message, "body") == null) {
            throw new UmsServer.BadRequest("message with msgid, type and body is required");
        }
        String type = str(message, "type");
        String to = str(message, "to");
        List<String> recipients = new ArrayList<>();
        if ("groupchat".equalsIgnoreCase(type)) {
            Room room = to == null ? null : rooms.get(to.toLowerCase());
            if (room == null || !room.participants.containsKey(user)) {
                return error(403, "403", "Not a participant of " + to);
            }
            recipients.addAll(room.participants.keySet());
        } else if (type.startsWith("group") && message.has("members")) {
            for (JsonElement e : message.getAsJsonArray("members")) {
                recipients.add(bare(str(e.getAsJsonObject(), "jid")));
            }
        } else if (to != null) {
            recipients.add(bare(to));
        } else {
            throw new UmsServer.BadRequest("message has no recipient");
        }
        recipients.remove(user);
        long ts = now();
        JsonObject copy = message.deepCopy();
        copy.remove("msgStatus");
        copy.remove("domain");
        copy.addProperty("from", user);
        copy.addProperty("createdTs", ts);
        copy.addProperty("updatedTs", ts);

        JsonObject own = copy.deepCopy();
        own.addProperty("isSender", true);
        own.addProperty("read", true);
        own.addProperty("participant", "chat".equalsIgnoreCase(type) && to != null ? bare(to) : user);
        user(user).messages.add(own);

        for (String recipient : recipients) {
            User r = users.get(recipient);
            if (r == null) {
                continue;
            }
            JsonObject theirs = copy.deepCopy();
            theirs.addProperty("isSender", false);
            theirs.addProperty("read", false);
            theirs.addProperty("participant", user);
            if ("chat".equalsIgnoreCase(type)) {
                theirs.addProperty("thread_id", user);
            }
            r.messages.add(theirs);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("msgid", str(message, "msgid"));
        reply.addProperty("ts", ts);
        return ok(reply);
    }

    synchronized Reply changelog(String user, long since) {
        JsonArray changed = new JsonArray();
        long latest = since;
        for (JsonObject m : user(user).messages) {
            long updated = m.get("updatedTs").getAsLong();
            if (updated > since) {
                changed.add(m.deepCopy());
                latest = Math.max(latest, updated);
            }
        }
        JsonObject reply = status(true, "0000000", "Changelog");
        reply.getAsJsonObject("status").addProperty("latestTime", latest);
        reply.add("messages", changed);
        return ok(reply);
    }

    synchronized Reply markRead(String user, JsonObject body) {
        Set<String> ids = new LinkedHashSet<>();
        if (body.has("readMessages") && body.get("readMessages").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("readMessages")) {
                String id = str(e.getAsJsonObject(), "msgid");
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        String from = str(body, "from");
        boolean all = "all".equalsIgnoreCase(from) || ids.contains("0");
        int marked = 0;
        for (JsonObject m : user(user).messages) {
            boolean unread = m.has("read") && !m.get("read").getAsBoolean();
            if (unread && (all || ids.contains(str(m, "msgid")))) {
                m.addProperty("read", true);
                m.addProperty("updatedTs", now());
                marked++;
            }
        }
        return ok("0000000", marked + " messages marked read");
    }

    // ------------------------------------------------------------------------------ My Room call bridge

    synchronized Reply myRoomCallBridge(String user) {
        JsonObject reply = new JsonObject();
        JsonObject bridge = user(user).profile.getAsJsonObject("myRoomCallBridge");
        if (bridge != null) {
            StringBuilder xml = new StringBuilder("<my-room-call-bridge>");
            for (Map.Entry<String, JsonElement> e : bridge.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(e.getValue().getAsString())
                        .append("</").append(e.getKey()).append('>');
            }
            xml.append("</my-room-call-bridge>");
            reply.addProperty("my-room-call-bridge",
                    Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return ok(reply);
    }

    // ------------------------------------------------------------------------------ rooms

    private JsonObject roomConfigFrom(JsonObject set) {
        JsonObject config = roomDefaults.deepCopy();
        if (set != null) {
            for (Map.Entry<String, JsonElement> e : set.entrySet()) {
                String key = CONFIG_KEYS.getOrDefault(e.getKey().toLowerCase(), e.getKey());
                config.add(key, e.getValue().deepCopy());
            }
        }
        return config;
    }

    private JsonObject mucItem(String roomJid, String action, String participantNick) {
        JsonObject item = new JsonObject();
        item.addProperty("roomJid", roomJid);
        item.addProperty("action", action);
        item.addProperty("participantNick", participantNick);
        item.addProperty("pnId", nextId("pn"));
        item.addProperty("createdTs", now());
        item.addProperty("status", "success");
        User who = participantNick == null ? null : users.get(participantNick.toLowerCase());
        if (who != null) {
            item.add("firstName", who.profile.get("firstName"));
            item.add("lastName", who.profile.get("lastName"));
        }
        return item;
    }

    private void notifyParticipants(Room room, String action, String participantNick) {
        for (String jid : room.participants.keySet()) {
            User u = users.get(jid);
            if (u != null) {
                u.mucInfo.add(mucItem(room.jid, action, participantNick));
            }
        }
    }

    private Room room(String jid) {
        return rooms.get(jid.toLowerCase());
    }

    synchronized Reply roomList(String user) {
        JsonArray list = new JsonArray();
        for (Room room : rooms.values()) {
            if (room.participants.containsKey(user)) {
                list.add(room.jid);
            }
        }
        JsonObject reply = status(true, "0000004", "Room list");
        reply.add("roomList", list);
        return ok(reply);
    }

    synchronized Reply mucQueue(String user) {
        User u = user(user);
        JsonObject reply = status(true, "0000004", "MUC queue");
        reply.add("mucInfo", u.mucInfo.deepCopy());
        reply.add("mucGCInfo", u.mucGCInfo.deepCopy());
        reply.add("mucInviteInfo", u.mucInviteInfo.deepCopy());
        for (JsonArray delivered : new JsonArray[] {u.mucInfo, u.mucGCInfo, u.mucInviteInfo}) {
            while (delivered.size() > 0) {
                delivered.remove(0);
            }
        }
        return ok(reply);
    }

    synchronized Reply roomConfig(String user, String roomJid) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        JsonObject reply = status(true, "0000004", "Room configuration");
        reply.add("config", room.config.deepCopy());
        return ok(reply);
    }

    synchronized Reply setRoomConfig(String user, String roomJid, JsonObject body) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        if (!room.owner.equals(user)) {
            return error(403, "403", "Only the owner configures the room");
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            room.config.add(CONFIG_KEYS.getOrDefault(e.getKey().toLowerCase(), e.getKey()), e.getValue().deepCopy());
        }
        return ok("0000000", "Room configured");
    }

    synchronized Reply participants(String user, String roomJid) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : room.participants.values()) {
            list.add(p.deepCopy());
        }
        JsonObject reply = status(true, "0000004", "Participants");
        reply.add("participants", list);
        return ok(reply);
    }

    private JsonObject participant(String jid, JsonObject names, String affiliation, boolean guest) {
        JsonObject p = new JsonObject();
        p.addProperty("jid", jid);
        p.addProperty("nickname", jid);
        p.addProperty("firstName", str(names, "firstName"));
        p.addProperty("lastName", str(names, "lastName"));
        p.addProperty("phoneId", str(names, "phoneId"));
        p.addProperty("affiliation", affiliation);
        p.addProperty("guest", guest);
        return p;
    }

    synchronized Reply createRoom(String user, JsonObject body) {
        boolean persistent = body.has("persistent") && body.get("persistent").getAsBoolean();
        if (persistent) {
            for (Room room : rooms.values()) {
                if (room.owner.equals(user) && room.jid.contains("-myroom-")) {
                    JsonObject reply = status(true, "0000000", "Room exists");
                    reply.addProperty("roomJid", room.jid);
                    return ok(reply);
                }
            }
        }
        String local = user.substring(0, user.indexOf('@') == -1 ? user.length() : user.indexOf('@'));
        // a My Room is named after its owner (hex of the JID, as the app's MUCManager.resolveMyRoomJid reads it)
        String jid = local + (persistent ? "-myroom-" + String.format("%x", new java.math.BigInteger(1, user.getBytes(StandardCharsets.UTF_8)))
                : "-room-" + (++counter)) + "@" + mucDomain;
        Room room = new Room(jid, user, UUID.randomUUID().toString(), roomConfigFrom(null));
        // the creator owns the room and joins it as others do (the app leaves a room it finds itself in as it makes it)
        rooms.put(jid, room);
        user(user).mucInfo.add(mucItem(jid, "created", user));
        JsonObject reply = status(true, "0000000", "Room created");
        reply.addProperty("roomJid", jid);
        return ok(reply);
    }

    synchronized Reply join(String user, String roomJid, JsonObject body) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        if (room.participants.containsKey(user)) {
            return ok("0000102", "Already a participant");
        }
        boolean approval = room.config.has("muc#joinrequiresapproval") && room.config.get("muc#joinrequiresapproval").getAsBoolean();
        if (approval && !room.owner.equals(user) && !room.mucKey.equals(str(body, "mucKey"))) {
            return new Reply(200, status(false, "1000103", "mucKey Is Missing or empty field"));
        }
        room.participants.put(user, participant(user, body, room.owner.equals(user) ? "owner" : "member", false));
        notifyParticipants(room, "join", user);
        return ok("0000101", "Joined");
    }

    synchronized Reply leave(String user, String roomJid) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        if (!room.participants.containsKey(user)) {
            return ok("0000202", "Not a participant");
        }
        notifyParticipants(room, "leave", user);
        room.participants.remove(user);
        return ok("0000201", "Left");
    }

    synchronized Reply requestAccess(String user, String roomJid, JsonObject body) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        if (room.participants.containsKey(user)) {
            return ok("0000102", "Already a participant");
        }
        String iqId = nextId("iq");
        room.pendingSubscribers.put(user, iqId);
        JsonObject item = mucItem(room.jid, "join_request", user);
        item.addProperty("iqId", iqId);
        String timeout = str(body, "timeout");
        if (timeout != null) {
            item.addProperty("timeout", Long.parseLong(timeout));
        }
        if (str(body, "firstName") != null) {
            item.addProperty("firstName", str(body, "firstName"));
            item.addProperty("lastName", str(body, "lastName"));
        }
        user(room.owner).mucInfo.add(item);
        return ok("0000303", "Access requested");
    }

    synchronized Reply answerSubscriber(String user, String roomJid, String subscriber, boolean accept) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        if (!room.owner.equals(user)) {
            return error(403, "403", "Only the owner answers access requests");
        }
        if (room.pendingSubscribers.remove(subscriber.toLowerCase()) == null) {
            return error(404, "404", "No access request from " + subscriber);
        }
        User requester = user(subscriber);
        if (requester != null) {
            JsonObject item = mucItem(room.jid, accept ? "join_accepted" : "join_rejected", room.owner);
            if (accept) {
                item.addProperty("mucKey", room.mucKey);
            }
            requester.mucInfo.add(item);
        }
        return accept ? ok("0000702", "Access granted") : ok("0000802", "Access refused");
    }

    synchronized Reply answerGuest(String user, String roomJid, String guestJid, boolean accept) {
        Room room = room(roomJid);
        if (room == null) {
            return error(404, "404", "Unknown room " + roomJid);
        }
        if (!room.owner.equals(user)) {
            return error(403, "403", "Only the owner answers guests");
        }
        JsonObject request = room.pendingGuests.remove(guestJid.toLowerCase());
        if (request == null) {
            return error(404, "404", "No request from guest " + guestJid);
        }
        if (accept) {
            String jid = guestJid.toLowerCase();
            room.participants.put(jid, participant(jid, request, "none", true));
            notifyParticipants(room, "join", jid);
        }
        return accept ? ok("0000702", "Guest admitted") : ok("0000802", "Guest refused");
    }
}
