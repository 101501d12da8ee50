/*
 * Builds a tree of Gloop objects from JSON by recursive descent over a Gson JsonReader. parseNode
 * consumes one value, with its preceding name if any, and returns a GloopString, GloopBigDecimal,
 * GloopBoolean, GloopModel or GloopObjectObject named after the JSON key, or "jsonObject" when
 * there is none; objects and arrays call parseNode for each member. The parent argument separates
 * the outermost object from nested ones, which decides where a closing brace is consumed.
 */
package io.toro.gloop.object;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;

import java.io.Reader;

public class GloopJsonInput {

    public static GloopObject buildGloopObjectFromJson(Reader data) throws Exception {
        JsonReader jsonReader = new JsonReader(data);
        // Strict mode makes input that only lenient parsing would accept fail.
        jsonReader.setLenient(false);
        return parseNode(null, jsonReader);
    }

    public static GloopObject parseNode(GloopModel parent, JsonReader jsonReader) throws Exception {
        String name = "jsonObject";
        GloopObject gloopObject = null;
        GloopObject temp;
        while (true) {
            JsonToken token = jsonReader.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    jsonReader.beginArray();
                    // The array's Gloop type comes from its first element only: [1, 2] becomes a
                    // GloopBigDecimal array, [{...}] a model array, and an empty array or one
                    // starting with null a GloopObjectObject.
                    if (jsonReader.peek().equals(JsonToken.NUMBER)) {
                        gloopObject = new GloopBigDecimal(name);
                    } else if (jsonReader.peek().equals(JsonToken.STRING)) {
                        gloopObject = new GloopString(name);
                    } else if (jsonReader.peek().equals(JsonToken.BOOLEAN)) {
                        gloopObject = new GloopBoolean(name);
                    } else if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                        gloopObject = new GloopModel(name, true);
                    } else if (jsonReader.peek().equals(JsonToken.BEGIN_ARRAY)) {
                        gloopObject = new GloopObjectObject(name); // each element is the list of an inner array
                    } else if (jsonReader.peek().equals(JsonToken.END_ARRAY) || jsonReader.peek().equals(JsonToken.NULL)) {
                        gloopObject = new GloopObjectObject(name);
                    }

                    gloopObject.setArray(true);
                    // A top-level model array becomes the parent of its elements, so each element
                    // object leaves its closing brace to the END_OBJECT case.
                    if (parent == null && gloopObject instanceof GloopModel) {
                        parent = (GloopModel) gloopObject;
                    }
                    while (!jsonReader.peek().equals(JsonToken.END_ARRAY)) {
                        if (gloopObject instanceof GloopModel) {
                            temp = parseNode(parent, jsonReader);
                            // Only each element's value is appended, not the element object
                            // itself.
                            gloopObject.leftShift(temp.getValue());
                        } else {
                            temp = parseNode(parent, jsonReader);
                            if (temp instanceof GloopObject) {
                                gloopObject.leftShift(temp.getValue());
                            } else {
                                gloopObject.leftShift(temp);
                            }
                        }
                    }
                    jsonReader.endArray();
                    return gloopObject;
                case END_ARRAY:
                    jsonReader.endArray();
                    return gloopObject;
                case BEGIN_OBJECT:
                    jsonReader.beginObject();
                    gloopObject = new GloopModel(name, true);
                    while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                        ((GloopModel) gloopObject).setGloopProperties(parseNode((GloopModel) gloopObject, jsonReader));
                    }
                    // The outermost object closes itself and returns; nested objects break out and
                    // return from the END_OBJECT case on the next loop pass.
                    if (parent == null) {
                        jsonReader.endObject();
                        return gloopObject;
                    }
                    break;
                case END_OBJECT:
                    jsonReader.endObject();
                    if (gloopObject != null) {
                        return gloopObject;
                    }
                    break;
                case NAME:
                    // A key only sets the name for the value that follows in this same call.
                    name = jsonReader.nextName();
                    break;
                case STRING:
                    return new GloopString(name, jsonReader.nextString());
                case NUMBER:
                    // Numbers are read as their literal text, so the BigDecimal is not rounded
                    // through a double.
                    return new GloopBigDecimal(name, jsonReader.nextString());
                case BOOLEAN:
                    return new GloopBoolean(name, jsonReader.nextBoolean());
                case NULL:
                    jsonReader.nextNull();
                    // A bare null document yields null; a null member or element yields an empty
                    // GloopObjectObject carrying its key.
                    if (parent == null) {
                        return null;
                    } else {
                        return new GloopObjectObject(name);
                    }
                case END_DOCUMENT:
                    return gloopObject;
            }
        }

    }

}
