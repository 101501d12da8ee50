package io.toro.gloop.cursor.yaml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GloopYamlCursorTest {

    /**
     * Fixture covering a named sequence of mappings, a plain mapping and a sequence of scalars.
     * The quoted '7' must stay a string, 2.5 a decimal, and null and [] must survive as values.
     */
    private static final String ORDERS = "orders:\n  - id: 1\n    name: \"Ada\"\n    tags: [a, b]\n"
            + "  - id: 2.5\n    name: '7'\n    paid: true\n    note: null\n    lines: []\n"
            + "customer:\n  name: Bob\nlist:\n  - x\n  - 3\n";

    /**
     * Drains the cursor with no execution context. Each record is rendered with the fourth flag
     * true, so null fields still appear in the JSON.
     */
    private static List<String> read(List<String> nodeNames, String yaml) {
        List<String> records = new ArrayList<String>();
        for (Object record : new GloopYamlInputCursor(nodeNames, new ByteArrayInputStream(yaml.getBytes(UTF_8)), null)) {
            records.add(GloopJsonOutput.toJsonString((GloopObject) record, false, false, true));
        }
        return records;
    }

    @Test
    void readsTheRecordsOfTheNamedNodes() {
        // Each element of a named sequence is one record, and a named mapping is a single record.
        // Records keep document order and are wrapped as nodeName plus cursorRecord.
        assertEquals(List.of(
                "{\"nodeName\": \"orders\",\"cursorRecord\": {\"id\": 1,\"name\": \"Ada\",\"tags\": [\"a\",\"b\"]}}",
                "{\"nodeName\": \"orders\",\"cursorRecord\": {\"id\": 2.5,\"name\": \"7\",\"paid\": true,\"note\": null,\"lines\": []}}",
                "{\"nodeName\": \"customer\",\"cursorRecord\": {\"name\": \"Bob\"}}"),
                read(List.of("orders", "customer"), ORDERS));
        // Scalar elements become records themselves, so the string x and the number 3 keep their
        // types.
        assertEquals(List.of("{\"nodeName\": \"list\",\"cursorRecord\": \"x\"}", "{\"nodeName\": \"list\",\"cursorRecord\": 3}"),
                read(List.of("list"), ORDERS));
        // $yamlRoot names the top-level node, so a root sequence yields one record per element.
        assertEquals(List.of("{\"nodeName\": \"$yamlRoot\",\"cursorRecord\": 1}", "{\"nodeName\": \"$yamlRoot\",\"cursorRecord\": {\"a\": 2}}"),
                read(List.of("$yamlRoot"), "- 1\n- {a: 2}\n"));
        // A name matching no node yields no records rather than an error.
        assertEquals(List.of(), read(List.of("missing"), ORDERS));
    }

    @Test
    void skipsAliasesOutsideTheNodesAndGoesOnIntoTheNextDocument() {
        // The anchor and alias sit outside the named node and must be skipped. The second orders
        // node lies in a second document after ---.
        String yaml = "base: &b 1\nother: *b\norders: [{id: 1}]\n---\norders: [{id: 2}]\n";
        // The constructor already reads ahead, so a hang while skipping the alias would show up
        // here, hence the timeout.
        GloopYamlInputCursor cursor = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new GloopYamlInputCursor(List.of("orders"), new ByteArrayInputStream(yaml.getBytes(UTF_8)), null));
        cursor.nextRecord();
        // At the end of the first document hasNext reports false once. The next call carries on
        // into the following document.
        assertFalse(cursor.hasNext());
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), cursor::hasNext));
        cursor.nextRecord();
        assertEquals("{\"nodeName\": \"orders\",\"cursorRecord\": {\"id\": 2}}", GloopJsonOutput.toJsonString(cursor.getValue(), false, false, true));
    }

    @Test
    void refusesBlankNodeNamesAndValuesThatAreNotModels() {
        // Records whether the constructor closes the stream it was given when it rejects its
        // arguments.
        AtomicBoolean closed = new AtomicBoolean();
        InputStream stream = new ByteArrayInputStream(ORDERS.getBytes(UTF_8)) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // A node name of only whitespace is refused.
        assertThrows(IllegalArgumentException.class, () -> new GloopYamlInputCursor(List.of(" "), stream, null));
        assertTrue(closed.get());

        GloopYamlInputCursor cursor = new GloopYamlInputCursor(List.of("orders"), new ByteArrayInputStream(ORDERS.getBytes(UTF_8)), null);
        // Only model values can be set on an input cursor; a plain string is refused.
        assertThrows(IllegalArgumentException.class, () -> cursor.setValue("x"));
    }

    @Test
    void writesRecordsThatReadBackTheSame() throws Exception {
        StringBuffer buffer = new StringBuffer();
        // With these arguments the output opens a document with ---, writes everything under a
        // records key and indents by two spaces.
        GloopYamlOutputCursor out = new GloopYamlOutputCursor(true, "records", "  ", false, buffer, null);
        List<String> expected = new ArrayList<String>();
        for (Object record : new GloopYamlInputCursor(List.of("orders", "customer", "list"), new ByteArrayInputStream(ORDERS.getBytes(UTF_8)), null)) {
            out.setValue(record);
            out.append();
            // Each record written out is itself a nodeName/cursorRecord model. Reading the records
            // key back therefore wraps it a second time.
            expected.add("{\"nodeName\": \"records\",\"cursorRecord\": " + GloopJsonOutput.toJsonString((GloopObject) record, false, false, true) + "}");
        }
        out.close();

        // String values are written double-quoted and numbers bare.
        assertTrue(buffer.toString().startsWith("---\nrecords:\n  -\n    nodeName: \"orders\"\n    cursorRecord:\n      id: 1\n"), buffer.toString());
        assertEquals(expected, read(List.of("records"), buffer.toString()));
    }

    @Test
    void writesToAFileOrAWriter(@TempDir Path dir) throws Exception {
        GloopModel record = GloopModelBuilder.New("record").properties(new GloopString("name", "Ada")).build();
        File file = dir.resolve("out.yaml").toFile();
        StringWriter writer = new StringWriter();
        // The same settings must produce identical text whether the destination is a File or a
        // Writer.
        for (Object destination : List.of(file, writer)) {
            GloopYamlOutputCursor out = new GloopYamlOutputCursor(false, null, "  ", true, destination, null);
            out.setValue(record);
            out.append();
            out.close();
        }
        assertEquals("-\n  name: \"Ada\"\n", Files.readString(file.toPath()));
        assertEquals("-\n  name: \"Ada\"\n", writer.toString());
        // A String is not accepted as a destination, even when it looks like a file name.
        assertThrows(RuntimeException.class, () -> new GloopYamlOutputCursor(false, null, "  ", true, "out.yaml", null));
    }

}
