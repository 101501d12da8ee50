/*
 * Turns one YAML node into a Gloop object by pulling events from a shared snakeyaml parser and
 * recursing. A mapping becomes a model named by its keys, a sequence becomes an array whose value
 * lists its elements' values, and a scalar becomes a decimal, boolean, null or string object. Each
 * compose call consumes the events of one node, which keeps the parser aligned for the next call.
 */
package io.toro.gloop.object;

import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;

import java.util.ArrayList;
import java.util.List;

import org.snakeyaml.engine.v1.events.Event;
import org.snakeyaml.engine.v1.events.ScalarEvent;
import org.snakeyaml.engine.v1.nodes.Tag;
import org.snakeyaml.engine.v1.parser.Parser;
import org.snakeyaml.engine.v1.resolver.ScalarResolver;

/**
 * Builds Gloop objects from the events of a YAML parser, one node at a time.
 */
public class GloopYamlComposer {

    private final Parser parser;
    private final ScalarResolver resolver;
    private final boolean readDocument;

    /**
     * @param readDocument - whether parseEvent also reads the DocumentStart
     * before the node and the DocumentEnd after it
     */
    public GloopYamlComposer(Parser parser, ScalarResolver resolver, boolean readDocument) {
        this.parser = parser;
        this.resolver = resolver;
        this.readDocument = readDocument;
    }

    /**
     * Reads the parser's next node as a Gloop object of the given name: a
     * mapping as a model, a sequence as an array typed by its first element,
     * a scalar by the type the resolver gives it.
     */
    public GloopObject parseEvent(String name) {
        // The skipped events are not checked, so the parser must stand just before a
        // DocumentStart.
        if (readDocument) {
            parser.next();
        }
        GloopObject object = compose(name);
        if (readDocument) {
            parser.next();
        }
        return object;
    }

    private GloopObject compose(String name) {
        Event event = parser.next();
        if (event.isEvent(Event.ID.MappingStart)) {
            GloopModel model = new GloopModel(name, true);
            while (!parser.checkEvent(Event.ID.MappingEnd)) {
                // Each key must be a scalar or the cast fails; a repeated key replaces the earlier
                // property in its first place, so a: 1 then a: 2 leaves one property a holding 2.
                model.setGloopProperties(compose(((ScalarEvent) parser.next()).getValue()));
            }
            // Consumes the MappingEnd, so the caller's next read starts after this node.
            parser.next();
            return model;
        }
        if (event.isEvent(Event.ID.SequenceStart)) {
            List<GloopObject> elements = new ArrayList<GloopObject>();
            while (!parser.checkEvent(Event.ID.SequenceEnd)) {
                elements.add(compose(name));
            }
            parser.next();
            // The array type comes from the first element only: [1, x] gives a decimal array
            // holding a BigDecimal and a String, and an empty sequence gives an object array with
            // an empty list.
            GloopObject array = newArray(name, elements.isEmpty() ? null : elements.get(0));
            List<Object> values = new ArrayList<Object>();
            for (GloopObject element : elements) {
                values.add(element.getValue());
            }
            // The array flag must be set before the value, or a model array would treat the list
            // as a model to copy.
            array.setArray(true);
            array.setValue(values);
            return array;
        }
        ScalarEvent scalar = (ScalarEvent) event;
        Tag tag = resolver.resolve(scalar.getValue(), scalar.getImplicit().canOmitTagInPlainScalar());
        if (Tag.INT.equals(tag) || Tag.FLOAT.equals(tag)) {
            return new GloopBigDecimal(name, scalar.getValue());
        } else if (Tag.BOOL.equals(tag)) {
            // parseBoolean ignores case, so True gives true, and any text other than true gives
            // false.
            return new GloopBoolean(name, Boolean.parseBoolean(scalar.getValue()));
        } else if (Tag.NULL.equals(tag)) {
            return new GloopObjectObject(name);
        }
        return new GloopString(name, scalar.getValue());
    }

    private static GloopObject newArray(String name, GloopObject first) {
        if (first instanceof GloopModel) {
            return new GloopModel(name, true);
        } else if (first instanceof GloopBigDecimal) {
            return new GloopBigDecimal(name);
        } else if (first instanceof GloopBoolean) {
            return new GloopBoolean(name);
        } else if (first instanceof GloopString) {
            return new GloopString(name);
        }
        return new GloopObjectObject(name);
    }

}
