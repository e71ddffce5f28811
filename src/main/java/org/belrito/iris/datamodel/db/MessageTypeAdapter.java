package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Message;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads and writes the UMS message JSON. A message read from the gateway becomes a {@link MessageBean} (the entity
 * the message history stores), its read flag carried into the message status when the JSON has no status; a
 * message (or MessageBean) is written with the UMS message fields only.
 */
public class MessageTypeAdapter implements JsonSerializer<Message>, JsonDeserializer<Message> {

    private final Gson gson = new Gson();

    @Override
    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Message message = gson.fromJson(json, Message.class);
        MessageBean bean = new MessageBean(message);
        if (json.isJsonObject() && json.getAsJsonObject().has("read")) {
            bean.setRead(message.isRead());
        }
        if (bean.getMsgStatus() == null) {
            bean.setMsgStatus(message.isRead() ? Message.STATE_READ : Message.STATE_UNREAD);
        }
        return bean;
    }

    @Override
    public JsonElement serialize(Message src, Type typeOfSrc, JsonSerializationContext context) {
        return gson.toJsonTree(src, Message.class);
    }
}
