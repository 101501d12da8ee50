/*
 * Checks how Gloop models are read from JSON and written back with toJsonString. The round trip is
 * compared as parsed trees under each flag setting. Other tests fix the exact text written for
 * cursor records, dates, byte arrays and a model array that refers to its own type.
 */
package io.toro.gloop.object;

import static io.toro.gloop.object.GloopJsonOutput.toJsonString;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.toro.gloop.cursor.yaml.GloopYamlInputCursor;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class GloopJsonTest {

    /**
     * Covers each kind of value: a key with a space, a reserved word, number and string arrays, a
     * nested object, an array of objects, nested arrays and a null.
     */
    private static final String JSON = "{\"first name\": \"Ada\", \"class\": \"x\", \"n\": [1, 2.50], \"s\": [\"a\", \"b\"],"
            + " \"o\": {\"ok\": true, \"no\": false}, \"items\": [{\"a\": 1}, {\"a\": 2}], \"m\": [[1, 2], [\"x\"]], \"z\": null}";

    @Test
    void parsesJsonAndWritesItBack() throws Exception {
        GloopModel root = (GloopModel) GloopJsonInput.buildGloopObjectFromJson(new StringReader(JSON));
        assertEquals("Ada", root.getGloopProperty("first_name").getValue());
        assertEquals("class", root.getGloopProperty("_class").getAlias());

        JsonObject withNull = JsonParser.parseString(JSON).getAsJsonObject();
        JsonObject withoutNull = withNull.deepCopy();
        withoutNull.remove("z");
        // Parsed Gson trees are compared, so spacing does not matter. Across the four calls, the
        // second flag wraps the result under jsonObject and the third keeps the null property z.
        // The first flag changes nothing this comparison can see.
        assertEquals(withoutNull, JsonParser.parseString(toJsonString(root, false, false, false)));
        assertEquals(withNull, JsonParser.parseString(toJsonString(root, true, false, true)));
        assertEquals(wrap(withNull), JsonParser.parseString(toJsonString(root, false, true, true)));
        assertEquals(wrap(withoutNull), JsonParser.parseString(toJsonString(root, true, true, false)));
        // This result is compared as text, so it fixes the compact form with no spaces. With the
        // third flag set, a null inside a nested array is kept.
        assertEquals("[[\"a\",null]]", toJsonString(GloopJsonInput.buildGloopObjectFromJson(new StringReader("[[\"a\", null]]")), false, false, true));
    }

    private static JsonObject wrap(JsonElement element) {
        JsonObject root = new JsonObject();
        root.add("jsonObject", element);
        return root;
    }

    @Test
    void namesAreSanitisedAliases() {
        // These names show accents dropped and spaces made underscores. A leading digit or a
        // reserved word gets an underscore prefix, and $gloopIndex is kept as is.
        assertEquals("Categorie_Entreprise", new GloopString("Catégorie Entreprise").getName());
        assertEquals("_2nd_line", new GloopString("2nd line").getName());
        assertEquals("_xmlns", new GloopString("xmlns").getName());
        assertEquals("_null", new GloopString("null").getName());
        assertEquals("$gloopIndex", new GloopString("$gloopIndex").getName());
    }

    @Test
    void writesCursorsDatesAndBytes() {
        GloopModel records = new GloopModel("records", true);
        // Array is set before the value so that the cursor becomes the model's elements, not a
        // model to copy properties from.
        records.setArray(true);
        records.setValue(new GloopYamlInputCursor(List.of("$yamlRoot"), new ByteArrayInputStream("[1, 2]".getBytes()), null));
        Date date = new Date(0);
        GloopObject when = new GloopObjectObject("when");
        when.setValue(date);
        GloopObject bytes = new GloopObjectObject("bytes");
        bytes.setValue("hi".getBytes());
        GloopModel root = GloopModelBuilder.New("root").properties(records, when, bytes).build();

        // Each cursor record is written as its node name and record value, and the date in the
        // pattern built above with the local zone. The byte array is written as a single string.
        assertEquals("{\"records\": [{\"nodeName\": \"$yamlRoot\",\"cursorRecord\": 1},{\"nodeName\": \"$yamlRoot\",\"cursorRecord\": 2}],"
                + "\"when\": \"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date) + "\",\"bytes\": \"aGk=\"}",
                toJsonString(root, false, false, false));
    }

    @Test
    void printsAnEmptyModelArrayAsOneElementOfNullsUntilItsTypeRecurs() {
        GloopModel friends = GloopModelBuilder.New("friends").properties(new GloopString("name")).build();
        friends.setArray(true);
        friends.setReference("Person");
        GloopModel people = GloopModelBuilder.New("people").properties(new GloopString("name"), friends).build();
        people.setArray(true);
        people.setReference("Person");
        GloopModel root = GloopModelBuilder.New("root").properties(people).build();

        // people holds no elements, yet with nulls kept it is written as one element of nulls.
        // Inside it, friends refers to Person again and is written as plain null rather than as
        // another element.
        assertEquals("{\"people\": [{\"name\": null,\"friends\": null}]}", toJsonString(root, false, false, true));
    }

}
