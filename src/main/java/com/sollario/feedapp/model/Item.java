package com.sollario.feedapp.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * One puzzle as Dart sent it. The whole JSON object is kept as text, so writing it back with Gson
 * gives Dart every field it sent (it is how bookmarks and shares name the puzzle).
 */
@JsonAdapter(Item.Adapter.class)
public class Item implements Serializable {

    private final String json;

    /**
     * Package-private: Items come from Adapter.deserialize, which passes the whole JSON object's
     * text.
     */
    Item(String json) {
        this.json = json;
    }

    /** The puzzle file's URL; its last path segment names the cached file. */
    public String getUrl() {
        return field("url");
    }

    /** The "id" field, or the file name from the URL when Dart sent no id. */
    public String getId() {
        String id = field("id");
        if (id != null) {
            return id;
        }
        String url = getUrl();
        // For example, "a/b/p1.json" gives "p1.json". A URL with no '/' is returned whole, and ""
        // is returned when there is neither an id nor a URL.
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    private String field(String name) {
        // Each call parses the whole text again. A missing or JSON-null field gives null.
        JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Reads and writes an Item as the JSON object it came from. */
    public static class Adapter implements JsonSerializer<Item>, JsonDeserializer<Item> {
        @Override
        public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new Item(json.toString());
        }

        @Override
        public JsonElement serialize(Item src, Type typeOfSrc, JsonSerializationContext context) {
            // Sends back the stored text parsed again, so fields this class never reads still
            // reach Dart.
            return JsonParser.parseString(src.json);
        }
    }
}
