package com.belrito.stubs.scf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Webex cloud that the Spark client library (libuc_wrapper) talks to: the people of the
 * organisations (with the refresh tokens they sign in with), their conversations with participants, messages and
 * read marks, and their presence. Seeded from webex-data.json, kept in memory; the library's stand-in
 * (ShadowSparkClientImpl and the shadows of its managers) reads and changes it.
 */
final class WebexCloud {

    static final class Person {
        final String id;
        final String email;
        final String displayName;
        final String refreshToken;
        int presenceState;
        long presenceExpires;
        long lastActive;
        byte[] avatar;
        int globalNotifications;

        Person(String id, String email, String displayName, String refreshToken) {
            this.id = id;
            this.email = email;
            this.displayName = displayName;
            this.refreshToken = refreshToken;
        }

        String domain() {
            return email.substring(email.indexOf('@') + 1);
        }
    }

    static final class Attachment {
        String name;
        String url;
        long size;
        int type;
        byte[] data;
        byte[] thumbnail;
    }

    static final class Message {
        String id;
        final String conversationId;
        final int type;
        final String senderId;
        final long sentTime;
        String text;
        String extraId;
        String extraName;
        /** the id the sender's UI knows a sent message by, until the change to the cloud's id reaches it */
        String localId;
        boolean deleted;
        int version;
        final List<Attachment> attachments = new ArrayList<>();
        final Set<String> flaggedBy = new HashSet<>();

        Message(String id, String conversationId, int type, String senderId, long sentTime) {
            this.id = id;
            this.conversationId = conversationId;
            this.type = type;
            this.senderId = senderId;
            this.sentTime = sentTime;
        }
    }

    static final class Conversation {
        final String id;
        final boolean oneToOne;
        final long created;
        String title = "";
        final List<String> participants = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        /** person id -> id of the last message the person has read */
        final Map<String, String> lastRead = new HashMap<>();
        /** person id -> when the person last read the conversation */
        final Map<String, Long> lastSeen = new HashMap<>();
        final Map<String, Integer> notifications = new HashMap<>();
        final Set<String> favoriteOf = new HashSet<>();

        Conversation(String id, boolean oneToOne, long created) {
            this.id = id;
            this.oneToOne = oneToOne;
            this.created = created;
        }

        /** the message by its id, or by the id the sender's UI still knows it by */
        Message message(String messageId) {
            for (Message message : messages) {
                if (message.id.equals(messageId) || messageId != null && messageId.equals(message.localId)) {
                    return message;
                }
            }
            return null;
        }

        /** @return true if every message of the others has been read by the person */
        boolean isReadBy(String personId) {
            String lastReadId = lastRead.get(personId);
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (message.id.equals(lastReadId) || message.senderId.equals(personId)) {
                    return true;
                }
                if (message.type == MESSAGE_TYPE_NORMAL && !message.deleted) {
                    return false;
                }
            }
            return true;
        }
    }

    static final int MESSAGE_TYPE_NORMAL = 1;

    private static WebexCloud instance;

    final Map<String, Person> people = new LinkedHashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** database path of a client -> id of the person whose session it keeps */
    final Map<String, String> storedSessions = new HashMap<>();

    static synchronized WebexCloud get() {
        if (instance == null) {
            instance = new WebexCloud();
            instance.seed();
        }
        return instance;
    }

    static synchronized void reset() {
        instance = null;
    }

    private void seed() {
        try (InputStream in = WebexCloud.class.getResourceAsStream("webex-data.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject data = new JSONObject(bytes.toString("UTF-8"));
            long now = System.currentTimeMillis();

            JSONArray peopleData = data.getJSONArray("people");
            for (int i = 0; i < peopleData.length(); i++) {
                JSONObject p = peopleData.getJSONObject(i);
                Person person = new Person(p.getString("id"), p.getString("email"), p.getString("displayName"),
                        p.optString("refreshToken", null));
                person.presenceState = p.optInt("presence", 0);
                person.lastActive = now;
                people.put(person.id, person);
            }

            JSONArray conversationData = data.getJSONArray("conversations");
            for (int i = 0; i < conversationData.length(); i++) {
                JSONObject c = conversationData.getJSONObject(i);
                Conversation conversation = new Conversation(c.getString("id"), c.optBoolean("oneToOne"), now);
                conversation.title = c.optString("title", "");
                JSONArray participants = c.getJSONArray("participants");
                for (int j = 0; j < participants.length(); j++) {
                    conversation.participants.add(participants.getString(j));
                }
                JSONArray messages = c.getJSONArray("messages");
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject m = messages.getJSONObject(j);
                    Message message = new Message(UUID.randomUUID().toString(), conversation.id, MESSAGE_TYPE_NORMAL,
                            m.getString("from"), now - m.getLong("minutesAgo") * 60000L);
                    message.text = m.getString("text");
                    conversation.messages.add(message);
                    conversation.lastRead.put(message.senderId, message.id);
                }
                conversations.put(conversation.id, conversation);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read webex-data.json", e);
        }
    }

    synchronized Person personByEmail(String email) {
        for (Person person : people.values()) {
            if (person.email.equalsIgnoreCase(email)) {
                return person;
            }
        }
        return null;
    }
}
